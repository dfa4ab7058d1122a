package com.velrera.camera.utils;

/**
 * Video qualities, lowest first: chooseResolution lists them by ordinal. getValue() is the label
 * shown on info_quality and in the picker.
 */
public enum Modes {
    BOTH_QVGA("QVGA"),
    BOTH_480("480p"),
    BOTH_720("720p"),
    BOTH_1080("1080p"),
    BOTH_2160("2160p");

    private String value;

    Modes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
