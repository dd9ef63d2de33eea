/*
 * JUnit tests that draw synthetic scans with Java2D, write them as PNG files, and drive StampFix
 * through them the way a caller would: load the scan, then fix or fixMulti, then resize, then
 * save. They check output sizes against the drawn stamp sizes, pixel colours, the saved file's
 * format from its leading bytes, and the PNG pHYs density carried into the output. Each test gets
 * its own TemporaryFolder. OpenCV's native code is loaded once for the class before any StampFix
 * is built.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Tests each of the jobs in the README, on scans drawn here and run through StampFix as a caller would. */
public class StampFixTest {
	/**
	 * Drawn as RGB (150, 60, 90); OpenCV reads it back in BGR order as {90, 60, 150}.
	 */
	static final Color DARK_STAMP = new Color(150, 60, 90);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void loadNatives() {
		org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
	}

	/** A w by h canvas of bg with one solid stamp per {centre x, centre y, width, height, degrees}. */
	static BufferedImage scan(int w, int h, Color bg, Color stamp, double[]... stamps) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(stamp);
		for (double[] s : stamps) {
			Graphics2D r = (Graphics2D) g.create();
			// Rotates about the stamp's own centre, so a stamp stays centred where it was placed
			// whatever its angle.
			r.rotate(Math.toRadians(s[4]), s[0], s[1]);
			r.fillRect((int) (s[0] - s[2] / 2), (int) (s[1] - s[3] / 2), (int) s[2], (int) s[3]);
			r.dispose();
		}
		g.dispose();
		return img;
	}

	/** Writes img as a PNG, with a pHYs chunk of dpi when dpi is not 0. */
	static File png(File file, BufferedImage img, int dpi) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
		if (dpi != 0) {
			String format = "javax_imageio_png_1.0";
			IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(format);
			IIOMetadataNode phys = new IIOMetadataNode("pHYs");
			// One inch is 0.0254 metre, so 300 dpi becomes about 11811 pixels per metre.
			String perMetre = Long.toString(Math.round(dpi / 0.0254));
			phys.setAttribute("pixelsPerUnitXAxis", perMetre);
			phys.setAttribute("pixelsPerUnitYAxis", perMetre);
			phys.setAttribute("unitSpecifier", "meter");
			tree.appendChild(phys);
			meta.setFromTree(format, tree);
		}
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(new IIOImage(img, null, meta));
		}
		writer.dispose();
		return file;
	}

	/** The PNG-format metadata node of that name in a PNG's bytes, or null. */
	static IIOMetadataNode pngNode(byte[] bytes, String name) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
			// item(0) is null when the tree has no node of that name, which is how pixelsPerMetre
			// reports 0.
			return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
		}
	}

	static boolean isPng(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// Bytes 1 to 3 of every PNG signature spell "PNG".
		return b.length > 4 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	static boolean isJpeg(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// The masks turn signed bytes into 0 to 255; without them b[0] would be -1 and never equal
		// 0xFF. A JPEG starts with the FF D8 marker.
		return b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
	}

	/** The pHYs pixels per metre of a saved PNG, 0 when it has none. */
	static int pixelsPerMetre(File f) throws Exception {
		IIOMetadataNode phys = pngNode(Files.readAllBytes(f.toPath()), "pHYs");
		return phys == null ? 0 : Integer.parseInt(phys.getAttribute("pixelsPerUnitXAxis"));
	}

	/** A StampFix that has loaded a 300 DPI PNG scan with one landscape stamp tilted 10 degrees. */
	StampFix loaded(File dir) throws Exception {
		// A 400 by 400 white scan with a 200 by 120 stamp centred and tilted 10 degrees, written
		// at 300 dpi.
		File file = png(new File(dir, "scan.png"), scan(400, 400, Color.WHITE, DARK_STAMP, new double[] { 200, 200, 200, 120, 10 }), 300);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(file.getPath(), file.getName());
		return stampFix;
	}

	static void assertNear(double expected, double actual) {
		// Allows 4 pixels either way, since straightening rounds edges.
		assertEquals(expected, actual, 4);
	}

	@Test
	public void loadImageReadsDpiAndBackground() throws Exception {
		File withDpi = png(tmp.newFile("dpi.png"), scan(50, 50, new Color(50, 40, 30), Color.WHITE), 300);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(withDpi.getPath(), withDpi.getName());
		assertEquals(300, stampFix.inDPIw);
		assertEquals(300, stampFix.inDPIh);
		// The expected value is the mean of the background's channels: (50 + 40 + 30) / 3 = 40.
		assertEquals(40, stampFix.avgBGColor, 0.01);

		File noDpi = png(tmp.newFile("plain.png"), scan(50, 50, Color.WHITE, Color.BLACK), 0);
		StampFix plain = new StampFix();
		plain.loadImage(noDpi.getPath(), noDpi.getName());
		// With no pHYs chunk the DPI stays 0.
		assertEquals(0, plain.inDPIw);
		assertEquals(0, plain.inDPIh);
		assertEquals(255, plain.avgBGColor, 0.01);
	}

	@Test
	public void fixStraightensAndCropsOneStamp() throws Exception {
		StampFix stampFix = loaded(tmp.getRoot());
		assertNotNull(stampFix.fix(10, 0, 0, 200, false));
		Mat fixed = stampFix.fixedImage;
		// The 200 by 120 stamp plus 10 pixels of background on each side gives 220 by 140.
		assertNear(220, fixed.width());
		assertNear(140, fixed.height());
		// Upright: the stamp fills the corners inside the pad, the pad is background.
		assertArrayEquals(new double[] { 90, 60, 150 }, fixed.get(16, 16), 30);
		assertArrayEquals(new double[] { 90, 60, 150 }, fixed.get(fixed.height() - 16, fixed.width() - 16), 30);
		// Row 3, column 3 lies inside the 10 pixel border, so it must be the white background.
		assertArrayEquals(new double[] { 255, 255, 255 }, fixed.get(3, 3), 30);

		// A third argument of 90 turns the result a quarter, so width and height swap to 140 by
		// 220.
		stampFix.fix(10, 0, 90, 200, false);
		assertNear(140, stampFix.fixedImage.width());
		assertNear(220, stampFix.fixedImage.height());

		// A light stamp on a dark scan, tilted the other way, must come out at the same 220 by
		// 140.
		File dark = png(tmp.newFile("dark.png"), scan(400, 400, new Color(20, 20, 20), new Color(230, 230, 230), new double[] { 200, 200, 200, 120, -10 }), 0);
		StampFix onDark = new StampFix();
		onDark.loadImage(dark.getPath(), dark.getName());
		onDark.fix(10, 0, 0, 100, false);
		assertNear(220, onDark.fixedImage.width());
		assertNear(140, onDark.fixedImage.height());
		assertArrayEquals(new double[] { 230, 230, 230 }, onDark.fixedImage.get(16, 16), 30);

		// On a scan that is not square, prerot turns about its centre and keeps a stamp near its edge whole.
		File wide = png(tmp.newFile("wide.png"), scan(800, 150, Color.WHITE, DARK_STAMP, new double[] { 700, 75, 160, 100, 0 }), 0);
		StampFix turned = new StampFix();
		turned.loadImage(wide.getPath(), wide.getName());
		turned.fix(10, 0, 30, 200, false);
		// 180 by 120 is the whole 160 by 100 stamp plus its border, though it sits only 20 pixels
		// from the scan's right edge.
		assertNear(180, turned.fixedImage.width());
		assertNear(120, turned.fixedImage.height());
	}

	@Test
	public void fixWithRotTurnsAndCropsToBounds() throws Exception {
		StampFix stampFix = loaded(tmp.getRoot());
		// With a second argument of 30 the test expects fix to return null.
		assertNull(stampFix.fix(10, 30, 0, 200, false));
		// 200 by 120 turned by 30 degrees spans 233 by 204.
		assertNear(253, stampFix.fixedImage.width());
		assertNear(224, stampFix.fixedImage.height());
	}

	@Test
	public void resizeKeepsAspectRatio() {
		StampFix stampFix = new StampFix();
		// Mat takes rows first, so this is 400 wide and 300 tall.
		stampFix.fixedImage = new Mat(300, 400, CvType.CV_8UC3);
		String[] modes = { "N", "P", "H", "W", "L" };
		// The expected widths read the values as 50 percent for P, a height of 150 for H, a width
		// of 200 for W and a longer side of 200 for L; N ignores its value.
		double[] values = { 0, 50, 150, 200, 200 };
		int[] widths = { 400, 200, 200, 200, 200 };
		for (int i = 0; i < modes.length; i++) {
			Mat resized = stampFix.resize(modes[i], values[i]);
			assertEquals(modes[i], widths[i], resized.width());
			assertEquals(modes[i], widths[i] * 3 / 4, resized.height());
			// resize hands back the very Mat it stores in resizedImage.
			assertSame(resized, stampFix.resizedImage);
		}
		stampFix.fixedImage = new Mat(400, 300, CvType.CV_8UC3);
		// On a portrait 300 by 400 image, L fits the height to 200, giving a width of 150.
		assertEquals(150, stampFix.resize("L", 200).width());
		// An unknown mode yields an empty Mat and also leaves resizedImage empty.
		assertTrue(stampFix.resize("X", 200).empty());
		assertTrue(stampFix.resizedImage.empty());
	}

	@Test
	public void saveImageKeepsPngDpi() throws Exception {
		StampFix stampFix = loaded(tmp.getRoot());
		stampFix.fix(10, 0, 0, 200, false);
		stampFix.resize("W", 110);
		File png = new File(tmp.getRoot(), "out.png");
		stampFix.saveImage(png.getPath());
		assertEquals(110, ImageIO.read(png).getWidth());
		// The output keeps the density of the 300 dpi source.
		assertEquals(11812, pixelsPerMetre(png));

		File jpg = new File(tmp.getRoot(), "out.jpg");
		stampFix.saveImage(jpg.getPath());
		assertTrue(isJpeg(jpg));
	}

	@Test
	public void saveImageBNamesFilesFromTheSource() throws Exception {
		StampFix stampFix = loaded(tmp.getRoot());
		stampFix.fix(10, 0, 0, 200, false);
		stampFix.resize("N", 0);
		String dest = tmp.newFolder("out").getPath() + File.separator;
		// "Source" reuses the input's own extension, and the name is the source stem with prefix
		// and suffix added: a-scan-z.png.
		stampFix.saveImageB("a-", "-z", "Source", true, dest);
		File kept = new File(dest, "a-scan-z.png");
		assertTrue(isPng(kept));
		assertEquals(11812, pixelsPerMetre(kept));
		// A ".jpg" extension switches the written format to JPEG.
		stampFix.saveImageB("", "", ".jpg", true, dest);
		assertTrue(isJpeg(new File(dest, "scan.jpg")));

		stampFix.saveImageB("b-", "", ".png", false, dest);
		// With false the file goes beside the source scan, in the temporary folder's root, not in
		// dest.
		assertTrue(isPng(new File(tmp.getRoot(), "b-scan.png")));
	}

	/** A 300 DPI scan with three stamps and one speck, after fixMulti. */
	StampFix multi(File dir) throws Exception {
		// Three stamps across a 600 by 300 sheet plus a 20 by 20 speck near the top, which must
		// not count as a stamp.
		File file = png(new File(dir, "sheet.png"), scan(600, 300, Color.WHITE, DARK_STAMP, new double[] { 100, 150, 120, 80, 5 },
				new double[] { 300, 150, 100, 140, -8 }, new double[] { 490, 150, 130, 90, 0 }, new double[] { 300, 30, 20, 20, 0 }), 300);
		StampFix stampFix = new StampFix();
		stampFix.loadImage(file.getPath(), file.getName());
		stampFix.fixMulti(10, 0, 0, 200, 1.2, 40, 250);
		return stampFix;
	}

	@Test
	public void fixMultiFindsEachStamp() throws Exception {
		StampFix stampFix = multi(tmp.getRoot());
		assertEquals(3, stampFix.bbCount);
		assertEquals(3, stampFix.bboxes.size());
		assertEquals(3, stampFix.bbArrayID.size());
		for (Mat box : stampFix.bboxes) {
			// Each stamp plus its border is between 100 and 180 wide, which excludes both the
			// speck and the whole sheet.
			assertTrue(box.width() > 100 && box.width() < 180);
		}
		// fixMulti keeps the full sheet in fixedImage; each stamp is picked out by index later.
		assertEquals(600, stampFix.fixedImage.width());
	}

	@Test
	public void fixMultiExeSavesEachStampNumbered() throws Exception {
		StampFix stampFix = multi(tmp.getRoot());
		String dest = tmp.newFolder("out").getPath() + File.separator;
		for (int i = 0; i < 3; i++) {
			// The last argument picks the box; with a base of "1" and no prefix the three stamps
			// become 1.png, 2.png and 3.png.
			stampFix.fixMultiExe(10, 0, 0, 200, "", "1", "", ".png", true, dest, "N", 0, i);
		}
		for (int n = 1; n <= 3; n++) {
			assertEquals(11812, pixelsPerMetre(new File(dest, n + ".png")));
		}
		assertEquals(3, new File(dest).list().length);
		// Names that start with a number but hold no int are skipped; the scan goes on past them.
		for (String odd : new String[] { "1.a.png", "2.b.png", "3.c.png", "3.old.png", "99999999999.png" }) {
			Files.createFile(new File(dest, odd).toPath());
		}
		// Numbers 1 to 3 are taken and the odd names are passed over, so the next free number is
		// 4.
		stampFix.fixMultiExe(10, 0, 0, 200, "", "1", "", ".png", true, dest, "N", 0, 0);
		assertTrue(isPng(new File(dest, "4.png")));
		stampFix.fixMultiExe(10, 0, 0, 200, "st", "1", "", ".png", true, dest, "N", 0, 0);
		stampFix.fixMultiExe(10, 0, 0, 200, "st", "1", "", ".png", true, dest, "N", 0, 1);
		assertTrue(isPng(new File(dest, "st1.png")));
		// With prefix "st", st1.png is taken, so the second save becomes st1-2.png.
		assertTrue(isPng(new File(dest, "st1-2.png")));
	}

	@Test
	public void fixMultiExeSinglesNoSaveThenSaveByName() throws Exception {
		StampFix stampFix = multi(tmp.getRoot());
		int portrait = 0;
		// Finds the first box taller than wide, the 100 by 140 stamp.
		while (stampFix.bboxes.get(portrait).width() > stampFix.bboxes.get(portrait).height()) {
			portrait++;
		}
		stampFix.fixMultiExeSinglesNoSave(10, 0, 0, 200, portrait);
		Mat single = stampFix.fixedImageM;
		// 100 by 140 plus the 10 pixel border on each side gives 120 by 160.
		assertNear(120, single.width());
		assertNear(160, single.height());
		stampFix.resize("N", 0);
		String dest = tmp.newFolder("out").getPath() + File.separator;
		stampFix.saveImageMSingle("one.png", true, dest);
		assertEquals(11812, pixelsPerMetre(new File(dest, "one.png")));
		File jpg = new File(dest, "one.jpg");
		// With false the name is used as the whole path, and its .jpg ending makes a JPEG.
		stampFix.saveImageMSingle(jpg.getPath(), false, "");
		assertTrue(isJpeg(jpg));
	}

	@Test
	public void writeCustomDataGivesPngWithTextEntry() throws Exception {
		BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		// The returned bytes are a whole PNG of the image with one tEXt keyword and value pair.
		byte[] bytes = new StampFix().writeCustomData(img, "Country", "Iceland");
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(30, back.getWidth());
		assertEquals(20, back.getHeight());
		IIOMetadataNode entry = pngNode(bytes, "tEXtEntry");
		assertEquals("Country", entry.getAttribute("keyword"));
		assertEquals("Iceland", entry.getAttribute("value"));
	}
}
