package mitarix.opjj.statespace.coloring;

/**
 * Fill algorithm decides which of the pixels will be painted with the selected color. 
 */
public interface FillAlgorithm {
	
	/**
	 * Given selected point on a picture, set the color of all pixels that 
	 * generate connected set of pixels whose common color is same as color of the selected
	 * starting point. To get/set color, use provided picture instance (do not attempt to 
	 * repaint original image directly).
	 * 
	 * @param x start x position
	 * @param y start y position
	 * @param color selected color as an RGB value
	 * @param picture picture
	 */
	void fill(int x, int y, int color, Picture picture);
	
	/**
	 * Title of the algorithm.
	 * @return title
	 */
	String getAlgorithmTitle();
}
