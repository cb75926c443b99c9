/*
 * Carries the stamp strip's layout, colours and per-layout section switches as public fields;
 * fromSettings copies them one for one from a SettingsStore into a fresh instance, so later
 * changes to the settings do not reach an instance already built.
 */
package com.calletor.gpsmapcamera.map;

/**
 * What the stamp strip shows and in which colours, as OverlayRenderer reads it. layout selects one
 * of the nine strip layouts (0..8); the show flags switch its sections; alphas are percentages.
 */
public class OverlayInfo {
    /**
     * These defaults only hold when an instance is built directly, because fromSettings overwrites
     * every field.
     */
    public int layout = 0;
    public boolean compact = true;
    public boolean showWeekday = true;
    public boolean use24Hour = false;
    public int backgroundColor;
    public int backgroundAlpha;
    public int overlayAlpha;
    public int addressColor;
    public int coordinatesColor;
    public int temperatureColor;
    public int dateColor;
    public boolean showPhotoLayout0;
    public boolean showPhotoLayout1;
    public boolean showPhotoLayout2;
    public boolean showPhotoLayout3;
    public boolean showPhotoLayout4;
    public boolean showPhotoLayout5;
    public boolean showAddressLayout0;
    public boolean showAddressLayout3;
    public boolean showAddressLayout6;
    public boolean showAddressLayout8;
    public boolean showCoordinatesLayout1;
    public boolean showCoordinatesLayout4;
    public boolean showCoordinatesLayout7;
    public boolean showCoordinatesLayout8;
    public boolean showAddressCoordinatesLayout2;
    public boolean showAddressCoordinatesLayout5;
    public boolean showTemperatureLayout0;
    public boolean showTemperatureLayout1;
    public boolean showTemperatureLayout2;

    /** The stamp as the user styled it (SettingsStore's paint-style fields). */
    public static OverlayInfo fromSettings(com.calletor.gpsmapcamera.storage.SettingsStore s) {
        // A new instance on every call; nothing of the SettingsStore is kept beyond the copied
        // values.
        OverlayInfo info = new OverlayInfo();
        // Copied without a range check, so a stored index outside 0..8 reaches the renderer
        // unchanged.
        info.layout = s.paintStyleIndex;
        info.compact = s.addDatetime;
        info.showWeekday = s.showWeek;
        info.use24Hour = s.showHour24;
        info.backgroundColor = s.bgColor;
        info.backgroundAlpha = s.bgTransparency;
        info.overlayAlpha = s.fgTransparency;
        info.addressColor = s.addressColor;
        info.coordinatesColor = s.latLngColor;
        info.temperatureColor = s.weatherColor;
        info.dateColor = s.dateTimeColor;
        // SettingsStore names each switch paintOptionLS, with L the layout and S the section slot
        // within it: paintOption00, 01 and 02 are layout 0's photo, address and temperature, while
        // paintOption41 is layout 4's coordinates.
        info.showPhotoLayout0 = s.paintOption00;
        info.showPhotoLayout1 = s.paintOption10;
        info.showPhotoLayout2 = s.paintOption20;
        info.showPhotoLayout3 = s.paintOption30;
        info.showPhotoLayout4 = s.paintOption40;
        info.showPhotoLayout5 = s.paintOption50;
        info.showAddressLayout0 = s.paintOption01;
        info.showCoordinatesLayout1 = s.paintOption11;
        info.showAddressCoordinatesLayout2 = s.paintOption21;
        info.showAddressLayout3 = s.paintOption31;
        info.showCoordinatesLayout4 = s.paintOption41;
        info.showAddressCoordinatesLayout5 = s.paintOption51;
        info.showTemperatureLayout0 = s.paintOption02;
        info.showTemperatureLayout1 = s.paintOption12;
        info.showTemperatureLayout2 = s.paintOption22;
        // Layouts 6, 7 and 8 have no photo or temperature switch; layout 8 alone has two, address
        // (80) and coordinates (81).
        info.showAddressLayout6 = s.paintOption60;
        info.showCoordinatesLayout7 = s.paintOption70;
        info.showAddressLayout8 = s.paintOption80;
        info.showCoordinatesLayout8 = s.paintOption81;
        return info;
    }
}
