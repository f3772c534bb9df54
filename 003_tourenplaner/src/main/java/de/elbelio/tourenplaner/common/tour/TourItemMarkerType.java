/*
 * Describes how one marker kind is shown and exported: its id, font face and size factor, symbol
 * image, display name, family number and TCX symbol. symbolTCX is the only field that can change.
 */
package de.elbelio.tourenplaner.common.tour;

public class TourItemMarkerType {

    public final TourItemMarkerTypeList.ItemMarkerType id;
    public final int fontFace;
    public final double fontSizeFactor;
    public final String symbol;
    public final String name;
    public final int family;
    public String symbolTCX = "Generic";

    /**
     * A null tcxSymbol keeps the default "Generic".
     */
    public TourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType id, int fontFace, double fontSizeFactor, String symbol, String name, int family, String tcxSymbol) {
        this.id = id;
        this.fontFace = fontFace;
        this.fontSizeFactor = fontSizeFactor;
        this.symbol = symbol;
        this.name = name;
        this.family = family;
        if(tcxSymbol != null) {
            this.symbolTCX = tcxSymbol;
        }
    }

    public TourItemMarkerType(TourItemMarkerType type) {
        this.id = type.id;
        this.fontFace = type.fontFace;
        this.fontSizeFactor = type.fontSizeFactor;
        this.symbol = type.symbol;
        this.name = type.name;
        this.family = type.family;
        this.symbolTCX = type.symbolTCX;
    }

    /**
     * Returns the id's capitalized form, not the name field.
     */
    public String getName() {
        return id.capitalized;
    }


}
