import java.io.File;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Straightens and crops the stamp on one scan and saves it: java StampFixExample SCAN OUTPUT
 */
public class StampFixExample {
	public static void main(String[] args) {
		// The caller loads OpenCV's native code once, before new StampFix().
		org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
		File scan = new File(args[0]);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(scan.getPath(), scan.getName());
		stampFix.fix(10, 0, 0, 200, false);
		stampFix.resize("L", 300);
		stampFix.saveImage(args[1]);
		Mat saved = Imgcodecs.imread(args[1]);
		System.out.println("Saved " + args[1] + ": " + saved.width() + " x " + saved.height() + " pixels");
	}
}
