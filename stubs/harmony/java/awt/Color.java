/*
 * Stand-in for droidText's harmony.java.awt.Color, which no package registry serves. iText 2.1.7
 * takes java.awt.Color, so this subclass only carries the two constructors that
 * DefectReportPdfGenerator calls.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {

	public Color(int r, int g, int b) {
		super(r, g, b);
	}

	public Color(float r, float g, float b) {
		super(r, g, b);
	}
}
