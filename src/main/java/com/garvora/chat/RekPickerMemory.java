package com.garvora.chat;

final class RekPickerMemory {
    static final String KEY = "picker:last-uri";

    private RekPickerMemory() {
    }

    static String initialUri(String rememberedUri) {
        if (rememberedUri == null) return null;
        String uri = rememberedUri.trim();
        return uri.startsWith("content://") ? uri : null;
    }

    /**
     * Applies the same filter as initialUri.
     */
    static String remember(String selectedUri) {
        return initialUri(selectedUri);
    }
}
