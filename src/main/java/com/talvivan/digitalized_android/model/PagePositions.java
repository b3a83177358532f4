/*
 * Groups the points marked on one PDF page together with the page number, and parcels them as the
 * point list followed by the page int. toString gives a readable line for one page. The static
 * toJSONArray flattens many pages into a single JSON array with one object per point and a 1-based
 * page number.
 */
package com.talvivan.digitalized_android.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PagePositions implements Parcelable {
	
	/*
	 * Positions in the pdf.
	 */
	private List<Point> pdfPositions;
	
	/*
	 * Page
	 */
	private int page;
	

	public PagePositions(int page) {
		// Starts with an empty mutable list, so points can be added through getPdfPositions.
		this.pdfPositions = new ArrayList<>();
		this.page = page;
	}

	public PagePositions(List<Point> pdfPositions, int page) {

		this.page = page;
		// Keeps the given list reference, so later changes the caller makes to that list also show
		// here.
		this.pdfPositions = pdfPositions;

	}

	public int getPage() {
		return page;
	}


	public void setPage(int page) {
		this.page = page;
	}


	public List<Point> getPdfPositions() {
		return pdfPositions;
	}


	public void setPdfPositions(List<Point> pdfPositions) {
		this.pdfPositions = pdfPositions;
	}


	@Override
	public String toString() {
	
		StringBuilder sb = new StringBuilder();
	
		sb.append("\nPage: " + this.page);
		sb.append(" - Pdf positions: ");
	
	
		for(Point position : pdfPositions){
			sb.append("( " + position.x + ", " + position.y +") - ");
		}
	
		// Deletes from the last dash up to, but not including, the final character. With points,
		// "( 1, 2) - " becomes "( 1, 2)  ". With no points, the last dash is the one in " - Pdf
		// positions: ", so the text shrinks to "\nPage: 3  ".
		int lastIndex = sb.lastIndexOf("-");
		sb.delete(lastIndex, sb.length()-1);
	
		sb.append("\n");
	
		return sb.toString();
	}

	/*
	 * Parcelable
	 */

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { public PagePositions createFromParcel(Parcel in) {return new PagePositions(in);}
		public PagePositions[] newArray(int size) {return new PagePositions[size];} };

	/**
	 * Reads the point list before the page number, in the same order that writeToParcel writes
	 * them.
	 */
	public PagePositions(Parcel in){

		pdfPositions = new ArrayList<>();
		in.readTypedList(pdfPositions, Point.CREATOR);
		page = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {


		dest.writeTypedList(pdfPositions);
		dest.writeInt(page);

	}


	/**
	 * Emits one object per point, and every value is a quoted string. For example, page index 0
	 * with point (10,20) gives [{"nPage" :"1","xCoord" :"10","yCoord" :"20"}]. An empty list, or
	 * pages with no points, gives "[]".
	 */
	public static String toJSONArray(List<PagePositions> positions) {

		StringBuilder sb = new StringBuilder();

		sb.append("[");

		for(PagePositions pagePositions : positions){

			List<Point> points = pagePositions.getPdfPositions();

			for(Point p : points) {

				sb.append("{");

				sb.append("\"nPage\" :\"" + (pagePositions.getPage() + 1) + "\",");

				sb.append("\"xCoord\" :\"" + p.x + "\",");
				sb.append("\"yCoord\" :\"" + p.y + "\"");

				sb.append("},");
			}

		}

		// The last comma is always the one after a closing brace, because yCoord has no trailing
		// comma. With no points, lastIndexOf returns -1 and nothing is deleted.
		int lastIndex = sb.lastIndexOf(",");

		if(lastIndex >= 0) {
			sb.delete(lastIndex, sb.length());
		}

		sb.append("]");

		return sb.toString();

	}

}
