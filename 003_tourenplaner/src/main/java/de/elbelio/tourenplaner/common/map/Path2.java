/*
 * A Path that keeps its one-way, forbidden, ferry and cobblestone values in its own short fields.
 * Each starts at 0, is written by its setter and is read through an overridden getter.
 */
package de.elbelio.tourenplaner.common.map;

/**
 * Path of data file version 6 and later, with one-way, forbidden, ferry and cobblestone marks.
 */
public class Path2 extends Path {

	public static final long serialVersionUID = 1L;

	private short oneWay = 0;
	private short forbidden = 0;
	private short ferry = 0;
	private short cobblestone = 0;

	public void setOneWay(short oneWay) {
		this.oneWay = oneWay;
	}

	public void setForbidden(short forbidden) {
		this.forbidden = forbidden;
	}

	public void setFerry(short ferry) {
		this.ferry = ferry;
	}

	public void setCobblestone(short cobblestone) {
		this.cobblestone = cobblestone;
	}

	/**
	 * These overrides make callers of Path's getters receive the values stored in this subclass.
	 */
	@Override
	public short getOneWay() {
		return oneWay;
	}

	@Override
	public short getForbidden() {
		return forbidden;
	}

	@Override
	public short getFerry() {
		return ferry;
	}

	@Override
	public short getCobblestone() {
		return cobblestone;
	}
}
