package com.selvitro.app.events;

// A page link that asks for a scan: type is "native-scan" or "native-scan-url", content the link.
public record CameraScanEvent(String type, String content) {
}
