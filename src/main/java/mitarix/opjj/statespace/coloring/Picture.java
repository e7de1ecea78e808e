package mitarix.opjj.statespace.coloring;

/**
 * Fill algorithms read and write pixels only through this. Reads never carry alpha bits, so
 * compare them only with colors kept within 0x00FFFFFF.
 */
public interface Picture {
	/**
	 * Returns color as a RGB value at position given with parameters.
	 * If picture contains alpha channel, returned value will still
	 * not have alpha bits (this method returns value that is never
	 * greater than 0x00FFFFFF).
	 * 
	 * @param x x-coordinate
	 * @param y y-coordinate 
	 * @return color at given position
	 */
	int getPixelColor(int x, int y);
	
	/**
	 * Sets the new color value on given location.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param rgb new color value
	 */
	void setPixelColor(int x, int y, int rgb);
	
	/**
	 * Picture width.
	 * @return width of picture
	 */
	int getWidth();
	
	/**
	 * Picture height.
	 * @return height of picture
	 */
	int getHeight();
}
