/*
 * Builds a fixed registry at class load that maps every ItemMarkerType to its marker description,
 * with display names taken from TPStrings at that moment. GPSMarkerType supplies the GPS marker
 * names, which are used as TCX symbols and listed by getGPSMarkerTypes. Lookups go by enum
 * constant or by constant name.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableMap;

import de.elbelio.tourenplaner.client.TPStrings;

public class TourItemMarkerTypeList {

    public static enum ItemMarkerType {
        CATERING, TIMING, START, ZWISCHENZIEL, ZIEL, INFO, WARN, STOP, UP, DOWN, SUMMIT, FLAG_GREEN, FLAG_YELLOW, FLAG_RED, WATER;

        public final String capitalized;

        ItemMarkerType() {
            // Upper-cases the first letter and lower-cases the rest, e.g. FLAG_GREEN gives
            // "Flag_green".
            capitalized = name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    public static enum GPSMarkerType {
        Food(null), Water(null), Sprint(null), Hors_Category("Hors Category"), Danger(null), Summit(null), Valley(null), Category_1("1st Category"), Category_2("2nd Category"), Category_3("3rd Category");

        private final String name;

        private GPSMarkerType(String name) {
            this.name = name;
        }

        public String getName() {
            // Falls back to the constant's name, e.g. Food gives "Food", while Category_1 gives
            // "1st Category".
            return name != null ? name : toString();
        }

    }

    /**
     * Anonymous Builder subclass whose instance initializer calls put through addMarkerType.
     * build() rejects duplicate keys, so each constant may be added only once. All fifteen
     * constants are added. The map keeps insertion order, starting CATERING, WATER, TIMING, so
     * getMarkerTypeList follows that order and not the enum order.
     */
    public static final ImmutableMap<ItemMarkerType,TourItemMarkerType> hsMarkerTypes = new ImmutableMap.Builder<ItemMarkerType,TourItemMarkerType>(){{
        addMarkerType(new TourItemMarkerType(ItemMarkerType.CATERING, 0, 1.0, "Restaurant-Blue-2-icon_24.png", TPStrings.get("MENU_TOURITEM_MARKER_CATERING"), 2, GPSMarkerType.Food.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.WATER, 0, 1.0, "water-24.png", TPStrings.get("MENU_TOURITEM_MARKER_WATER"), 2, GPSMarkerType.Water.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.TIMING, 0, 1.0, "clock-icon_24.png", TPStrings.get("MENU_TOURITEM_MARKER_TIMING"), 2, GPSMarkerType.Sprint.getName()));

        // START and ZIEL pass null, so their TCX symbol stays "Generic".
        addMarkerType(new TourItemMarkerType(ItemMarkerType.START, 0, 1.0, "media_play_green_16.png", TPStrings.get("MENU_TOURITEM_MARKER_START"), 1, null ));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.ZWISCHENZIEL, 0, 1.0, "media_pause_16.png", TPStrings.get("MENU_TOURITEM_MARKER_ZWISCHENZIEL"), 1, GPSMarkerType.Hors_Category.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.ZIEL, 0, 1.0, "media_stop_red_16.png", TPStrings.get("MENU_TOURITEM_MARKER_ZIEL"), 1, null));

        addMarkerType(new TourItemMarkerType(ItemMarkerType.INFO, 0, 1.0, "information_24.png", TPStrings.get("MENU_TOURITEM_MARKER_INFO"), 3, GPSMarkerType.Danger.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.WARN, 0, 1.0, "warning_24.png", TPStrings.get("MENU_TOURITEM_MARKER_WARN"), 3, GPSMarkerType.Danger.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.STOP, 0, 1.0, "stop_24.png", TPStrings.get("MENU_TOURITEM_MARKER_STOP"), 3, GPSMarkerType.Danger.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.UP, 0, 1.0, "Steigung.png", TPStrings.get("MENU_TOURITEM_MARKER_UP"), 3, GPSMarkerType.Summit.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.DOWN, 0, 1.0, "Gefaelle.png", TPStrings.get("MENU_TOURITEM_MARKER_DOWN"), 3, GPSMarkerType.Valley.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.SUMMIT, 0, 1.0, "summit.png", TPStrings.get("MENU_TOURITEM_MARKER_SUMMIT"), 3, GPSMarkerType.Summit.getName()));

        addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_GREEN, 0, 1.0, "Actions-flag-icon_24.png", TPStrings.get("MENU_TOURITEM_MARKER_FLAG_GREEN"), 4, GPSMarkerType.Category_1.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_YELLOW, 0, 1.0, "Actions-flag-yellow-icon_24.png", TPStrings.get("MENU_TOURITEM_MARKER_FLAG_YELLOW"), 4, GPSMarkerType.Category_2.getName()));
        addMarkerType(new TourItemMarkerType(ItemMarkerType.FLAG_RED, 0, 1.0, "Actions-flag-red-icon_24.png", TPStrings.get("MENU_TOURITEM_MARKER_FLAG_RED"), 4, GPSMarkerType.Category_3.getName()));
    }


    private void addMarkerType(TourItemMarkerType markerType) { put(markerType.id,markerType); }
    }.build();

    /**
     * valueOf needs the exact, case-sensitive constant name such as "SUMMIT". An unknown name
     * prints the stack trace and returns null. A null name throws NullPointerException, which is
     * not caught here.
     */
    public static TourItemMarkerType getTourItemMarkerType(final String typeName) {
        try {
            ItemMarkerType key = ItemMarkerType.valueOf(typeName);
            return hsMarkerTypes.get(key);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every constant has an entry, so null comes back only for a null type.
     */
    public static TourItemMarkerType getTourItemMarkerType(ItemMarkerType type) {
        return hsMarkerTypes.get(type);
    }

    public static Iterable<TourItemMarkerType> getMarkerTypeList() {
        return hsMarkerTypes.values();
    }

    /**
     * Returns the ten display names in declaration order, e.g. "Food" first and "3rd Category"
     * last.
     */
    public static String[] getGPSMarkerTypes() {
        String[] types = new String[GPSMarkerType.values().length];
        int i = 0;
        for (GPSMarkerType type : GPSMarkerType.values()) {
            types[i++] = type.getName();
        }
        return types;
    }
}
