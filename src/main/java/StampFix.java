/*
 * Locates the foreground region of a scanned image against its background, turns it upright, crops
 * it with padding, optionally resizes it and writes it to disk, carrying the PNG DPI across when
 * it is known. loadImage fills originalImage and inDPIw/inDPIh. fix, with fix2 when an extra
 * rotation is asked for, turns originalImage or singleImage into fixedImage. resize turns
 * fixedImage into resizedImage, and each save method writes resizedImage, so the calls must come
 * in that order. fixMulti instead finds several regions, keeps an enlarged crop of each in bboxes
 * and an annotated preview in fixedImage; fixMultiExe and fixMultiExeSinglesNoSave then send one
 * crop through the single-image path via singleImage. Threshold settings and fill colours chosen
 * in fix or fixMulti are kept in fields and reused by fix2.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StampFix {
	/**
	 * Pixels read by imread in loadImage. The constructor sets an empty Mat so the field is never
	 * null before loading.
	 */
	public Mat originalImage;
	/**
	 * Result of the last fix or fix2 crop, or the annotated preview from fixMulti. resize reads
	 * it, so it must be set before resize is called.
	 */
	public Mat fixedImage;
	/**
	 * Holds the fixedImage reference taken in fixMultiExeSinglesNoSave. Each later fix call
	 * assigns a new Mat to fixedImage, so this keeps the earlier result.
	 */
	public Mat fixedImageM;
	/**
	 * The image written by every save method. In this class it is assigned only by resize, so
	 * resize must run before any save.
	 */
	public Mat resizedImage;
	/**
	 * One crop taken from bboxes. fix reads it instead of originalImage when its multi flag is
	 * true.
	 */
	public Mat singleImage;
	/**
	 * Mean of the three channels at pixel (1,1). A value below 128 selects the dark-background
	 * settings in fix and fixMulti.
	 */
	public double avgBGColor;
	private String originalImagePath;
	private String originalFilename;
	/**
	 * DPI taken from the PNG pHYs data in loadImage, where 0 means unknown. The save methods add
	 * pHYs metadata only when inDPIh is not 0.
	 */
	public int inDPIh = 0;
	public int inDPIw = 0;
	public int outDPIh;
	public int outDPIw;
	/**
	 * Contour points closer than this many pixels to any image edge are dropped by isOnBoundary.
	 * This keeps the canvas edge out of the detected region.
	 */
	final static double boundingThreshold = 3;
	/**
	 * Aperture of the median blur applied before each threshold. OpenCV's medianBlur needs an odd
	 * value.
	 */
	final static int blurRange = 11;
	/**
	 * Threshold level and mode are set by fix or fixMulti. fix2 uses them without setting them, so
	 * fix must run first.
	 */
	double binaryImageThreshold;
	int threshType;
	/**
	 * Fill colour for padding and for areas that warpAffine uncovers. fix uses the sampled
	 * background pixel, while fixMulti uses pure black or pure white.
	 */
	Scalar bgScalar;
	Scalar bgScalarBin;
	/**
	 * Colour of the rectangles that fixMulti draws on its preview: green on dark backgrounds, blue
	 * in BGR order on light ones.
	 */
	Scalar boxScalar;
	/**
	 * Borders and uncovered areas after warping are filled with bgScalar.
	 */
	int bType = Core.BORDER_CONSTANT;
	/**
	 * Number of regions accepted by the last fixMulti call. It equals bboxes.size().
	 */
	public int bbCount = 0;
	/**
	 * Contour index of each accepted region, in the same order as bboxes.
	 */
	public List<Integer> bbArrayID = new ArrayList<Integer>();
	/**
	 * Enlarged crops from fixMulti. The bbNo argument of fixMultiExe and fixMultiExeSinglesNoSave
	 * indexes this list.
	 */
	public List<Mat> bboxes = new ArrayList<Mat>();
	public File imageFile;
	public String strNI = " (2)";

	public StampFix() {
		originalImage = new Mat();

	}

	/**
	 * Reads the pixels, records the path and name used later to build output names, samples the
	 * background and reads the PNG DPI. The image must be at least 2 by 2, because pixel (1,1) is
	 * read at once.
	 */
	public void loadImage(String filename, String fName) {
		originalImage = Imgcodecs.imread(filename);
		this.originalImagePath = filename;
		this.originalFilename = fName;

		// Get Avg Background Intensity Value
		double[] bgPt = originalImage.get(1, 1);
		// Example: B=250, G=240, R=230 gives (250+240+230)/3 = 240, which counts as a light
		// background.
		this.avgBGColor = (bgPt[0] + bgPt[1] + bgPt[2]) / 3;
		// Metadata reading
		// Only read png pHYs DPI values, write png with pHYs.

		try {
			// The file is opened a second time through ImageIO only for its metadata. Any
			// exception, such as a format with no pHYs size, is swallowed and leaves the DPI
			// fields at their previous values.
			ImageInputStream iis = ImageIO.createImageInputStream(new File(originalImagePath));
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			// No reader for this format: DPI stays unchanged and the method returns.
			if (!it.hasNext()) {
				iis.close();
				return;
			}
			ImageReader reader = it.next();
			reader.setInput(iis);
			String strFormat = reader.getFormatName();
			// The metadata of image 0 is fetched before dispose, which releases the reader.
			IIOMetadata meta = reader.getImageMetadata(0);
			reader.dispose();
			iis.close();

			if ("png".equals(strFormat)) {
				// The standard javax_imageio_1.0 tree gives pixel size in millimetres, so 25.4
				// divided by it gives DPI. Example: 0.0846667 mm gives about 300, and Math.ceil
				// rounds any fraction up.
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0");
				NodeList nodes = root.getElementsByTagName("HorizontalPixelSize"); // Horizontal
																					// DPI
				if (nodes.getLength() > 0) {
					Node horizontalPixelSize = nodes.item(0);
					NamedNodeMap nnm = horizontalPixelSize.getAttributes();
					// Takes the node's first attribute, which holds the size in this tree.
					Node item = nnm.item(0);
					inDPIw = (int) (Math.ceil((25.4F / Float.parseFloat(item.getNodeValue())))); // DPI
				}

				// The vertical size is read only when a horizontal node was found. nodes is
				// reassigned inside this block.
				if (nodes.getLength() > 0) {
					nodes = root.getElementsByTagName("VerticalPixelSize"); // Vertical
																			// DPI
					Node verticalPixelSize = nodes.item(0);
					NamedNodeMap nnm = verticalPixelSize.getAttributes();
					Node item = nnm.item(0);
					inDPIh = (int) (Math.ceil((25.4F / Float.parseFloat(item.getNodeValue())))); // DPI
				}
			}

		} catch (Exception e) {
			// Will fail for other file types. No need to catch.
		}
		

	}

	/**
	 * Builds resizedImage from fixedImage in one of five modes, each of which keeps the aspect
	 * ratio. Any other mode code leaves an empty Mat in resizedImage.
	 */
	public Mat resize(String strX, double dblX) {
		Mat image = fixedImage.clone();
		Mat resized = new Mat();
		double iH = image.height();
		double iW = image.width();
		// "N" copies the image unchanged.
		if (strX.equals("N")) {
			resized = fixedImage.clone();
		} else if (strX.equals("P")) {
			// "P" scales by a percentage. Example: 400x300 at 50 gives 200x150.
			Size sz = new Size(iW * dblX / 100, iH * dblX / 100);
			Imgproc.resize(image, resized, sz);
		} else if (strX.equals("H")) {
			// "H" sets the height and derives the width. Example: 400x300 with dblX 600 gives a
			// width of 400*600/300 = 800.
			Size sz = new Size((iW * dblX) / (iH), dblX);
			Imgproc.resize(image, resized, sz);
		} else if (strX.equals("W")) {
			Size sz = new Size(dblX, (iH * dblX) / (iW));
			Imgproc.resize(image, resized, sz);
		} else if (strX.equals("L")) {
			// "L" sets the longer side. Example: 400x300 with dblX 200 takes the width branch and
			// gives 200 by 300*200/400 = 150.
			if (iH > iW) {
				Size sz = new Size((iW * dblX) / (iH), dblX);
				Imgproc.resize(image, resized, sz);
			} else {
				Size sz = new Size(dblX, (iH * dblX) / (iW));
				Imgproc.resize(image, resized, sz);
			}
		}
		resizedImage = resized;
		return resized;

	}

	/**
	 * Writes resizedImage under a name built from the loaded file's base name, either in PathB or
	 * in the source folder. The split breaks at the last dot only, so "a.b.tif" gives "a.b" and
	 * "tif". When ext contains "Source", the original extension is reused, which needs a dot in
	 * the name.
	 */
	public void saveImageB(String pref, String suff, String ext, boolean dPath, String PathB) {
		if (dPath == true) { // Use Destination Filepath
			// Remove extension
			String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)");
			String savedFileName = "";
			// Check for output file extension 'Source'
			if (ext.matches("(.*)Source(.*)")) {
				// PathB is joined directly, so it must end with a separator. Example: "/out/" +
				// "x_" + "scan" + "_f" + ".png" gives "/out/x_scan_f.png".
				savedFileName = PathB + pref + tokens[0] + suff + "." + tokens[1];
			} else {
				savedFileName = PathB + pref + tokens[0] + suff + ext;
			}
			// The metadata writer is chosen by the saved file's extension and inDPIh.
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) { // if saved as
															// png. If
															// outputted as png
															// but inDPI is 0,
															// it will still be
															// 0.
				try {
					// TYPE_3BYTE_BGR has the same byte order as an 8-bit 3-channel OpenCV Mat, so
					// get copies the pixels straight into the raster. resizedImage must be CV_8UC3
					// and continuous for the sizes to match.
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					// Any exception from here on, including the missing-writer one, falls to the
					// plain imwrite in the catch.
					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					// The native PNG tree is used so a pHYs node can be added in the writer's own
					// format.
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					// Writes the pixels with the edited metadata. The image stream is closed
					// before the file stream so buffered bytes reach the file.
					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}
		} else { // Use Source Filepath
			// Remove extension
			String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)");
			String savedFileName = "";
			// The folder is everything before the last platform separator in the source path. The
			// name is then joined to it with "/".
			String filePath = originalImagePath.substring(0, originalImagePath.lastIndexOf(File.separator));
			// For Batch process, check for output file extension 'Source'
			if (ext.matches("(.*)Source(.*)")) {
				// Same naming as the destination branch, placed beside the source file.
				savedFileName = filePath + "/" + pref + tokens[0] + suff + "." + tokens[1];
			} else {
				savedFileName = filePath + "/" + pref + tokens[0] + suff + ext;
			}
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) { // if saved as
															// png. If
															// outputted as png
															// but inDPI is 0,
															// it will still be
															// 0.
				try {
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}

		}

	}

	/**
	 * Writes resizedImage with a caller-given name, choosing a free name so that existing files
	 * are not replaced. When both pref and suff are empty, name is treated as a number. Otherwise
	 * a -2, -3 and so on suffix is tried.
	 */
	public void saveImageM(String pref, String name, String suff, String ext, boolean dPath, String PathB) {
		if (dPath == true) { // Use Destination Filepath
			// Remove extension
			String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)");
			String savedFileName = "";
			// Check for output file extension 'Source'
			if (ext.matches("(.*)Source(.*)")) {
				if (pref.equals("") && suff.equals("")) {
					// Check to see if empty in Destination Path
					Pattern pattern = Pattern.compile("\\d+\\..*");
					// i ends as the largest numeric stem among names that start with digits and a
					// dot in the target folder. Example: 3.png and 7.jpg give 7.
					int i = 0;
					// The filter keeps only names that start with digits followed by a dot. Any
					// error opening or walking the folder is swallowed, and i keeps what it had
					// reached.
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(PathB),
							entry -> pattern.matcher(entry.getFileName().toString()).matches())) {
						for (Path path : stream) {
							String f1 = path.getFileName().toString();
							String f2 = "";
							if (f1 != null) {
								// Remove Extension
								int pos = f1.lastIndexOf(".");
								if (pos == -1)
									f2.equals(f1);
								else
									f2 = f1.substring(0, pos);
							}

							// A stem such as "12.a" from "12.a.png", or a number too big for an int,
							// makes parseInt throw, and that entry is skipped. A missing directory
							// leaves i at 0.
							try {
								if (Integer.parseInt(f2) > i) {
									i = Integer.parseInt(f2);
								}
							} catch (NumberFormatException e) {
							}
						}
					} catch (Exception e) {
					}
					// name must parse as an int here. If it does not exceed the largest number in
					// use, it moves just past it. Example: name "5" with 7 present becomes "8".
					if (Integer.parseInt(name) <= i) {
						name = String.valueOf(i + 1);
					}
					// With an ext containing "Source", the loaded file's own extension is used.
					savedFileName = PathB + pref + name + suff + "." + tokens[1];
				} else {
					savedFileName = PathB + pref + name + suff + "." + tokens[1];
					File file = new File(savedFileName);
					// Check to see if file exists
					if (file.exists() && file.isFile()) {
						// Tries -2 up to -99999 and stops at the first name that is not an
						// existing file. Example: with x_5.png and x_5-2.png present, the result
						// is x_5-3.png. If every name is taken, the last one tried is kept.
						for (int i = 2; i < 100000; i++) {
							savedFileName = PathB + pref + name + suff + "-" + i + "." + tokens[1];
							File file2 = new File(savedFileName);
							if (file2.exists() && file2.isFile()) {
							} else {
								break;
							}
						}
					}
				}
			} else {
				// ext is not "Source": the same two naming rules apply, with ext appended as
				// given.
				if (pref.equals("") && suff.equals("")) {
					// Check to see if empty in Destination Path
					Pattern pattern = Pattern.compile("\\d+\\..*");
					int i = 0;
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(PathB),
							entry -> pattern.matcher(entry.getFileName().toString()).matches())) {
						for (Path path : stream) {
							String f1 = path.getFileName().toString();
							String f2 = "";
							if (f1 != null) {
								// Remove Extension
								int pos = f1.lastIndexOf(".");
								if (pos == -1)
									f2.equals(f1);
								else
									f2 = f1.substring(0, pos);
							}

							try {
								if (Integer.parseInt(f2) > i) {
									i = Integer.parseInt(f2);
								}
							} catch (NumberFormatException e) {
							}
						}
					} catch (Exception e) {
					}
					if (Integer.parseInt(name) <= i) {
						name = String.valueOf(i + 1);
					}
					savedFileName = PathB + pref + name + suff + ext;
				} else {
					// ext is appended as given here too, as in the numbered case above.
					savedFileName = PathB + pref + name + suff + ext;
					File file = new File(savedFileName);
					if (file.exists() && file.isFile()) {
						for (int i = 2; i < 100000; i++) {
							savedFileName = PathB + pref + name + suff + "-" + i + ext;
							File file2 = new File(savedFileName);
							if (file2.exists() && file2.isFile()) {
							} else {
								break;
							}
						}
					}
				}

			}
			// The chosen name decides between the pHYs writer and plain imwrite, as in saveImageB.
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) { // if saved as
															// png. If
															// outputted as png
															// but inDPI is 0,
															// it will still be
															// 0.
				try {
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}
		} else { // Use Source Filepath

			// Remove extension
			String[] tokens = originalImagePath.split("\\.(?=[^\\.]+$)");
			// tokens comes from the full source path here, and only tokens[1], the text after the
			// last dot, is used.
			String savedFileName = "";
			// Numbering and collision checks in this branch scan and test the source folder
			// instead of PathB.
			String filePath = originalImagePath.substring(0, originalImagePath.lastIndexOf(File.separator));
			// Check for output file extension 'Source'
			if (ext.matches("(.*)Source(.*)")) {
				if (pref.equals("") && suff.equals("")) {
					// Check to see if empty in Source Path
					Pattern pattern = Pattern.compile("\\d+\\..*");
					int i = 0;
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(filePath),
							entry -> pattern.matcher(entry.getFileName().toString()).matches())) {
						for (Path path : stream) {
							String f1 = path.getFileName().toString();
							String f2 = "";
							if (f1 != null) {
								// Remove Extension
								int pos = f1.lastIndexOf(".");
								if (pos == -1)
									f2.equals(f1);
								else
									f2 = f1.substring(0, pos);
							}

							try {
								if (Integer.parseInt(f2) > i) {
									i = Integer.parseInt(f2);
								}
							} catch (NumberFormatException e) {
							}
						}
					} catch (Exception e) {
					}
					// Same numbering rule as the destination branch, applied to the source folder.
					if (Integer.parseInt(name) <= i) {
						name = String.valueOf(i + 1);
					}
					savedFileName = filePath + "/" + pref + name + suff + "." + tokens[1];
				} else {
					savedFileName = filePath + "/" + pref + name + suff + "." + tokens[1];
					File file = new File(savedFileName);
					if (file.exists() && file.isFile()) {
						for (int i = 2; i < 100000; i++) {
							savedFileName = filePath + "/" + pref + name + suff + "-" + i + "." + tokens[1];
							File file2 = new File(savedFileName);
							if (file2.exists() && file2.isFile()) {
							} else {
								break;
							}
						}
					}
				}
			} else {
				if (pref.equals("") && suff.equals("")) {
					// Check to see if empty in Source Path
					Pattern pattern = Pattern.compile("\\d+\\..*");
					int i = 0;
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(filePath),
							entry -> pattern.matcher(entry.getFileName().toString()).matches())) {
						for (Path path : stream) {
							String f1 = path.getFileName().toString();
							String f2 = "";
							if (f1 != null) {
								// Remove Extension
								int pos = f1.lastIndexOf(".");
								if (pos == -1)
									f2.equals(f1);
								else
									f2 = f1.substring(0, pos);
							}

							try {
								if (Integer.parseInt(f2) > i) {
									i = Integer.parseInt(f2);
								}
							} catch (NumberFormatException e) {
							}
						}
					} catch (Exception e) {
					}
					if (Integer.parseInt(name) <= i) {
						name = String.valueOf(i + 1);
					}
					savedFileName = filePath + "/" + pref + name + suff + ext;
				} else {
					savedFileName = filePath + "/" + pref + name + suff + ext;
					File file = new File(savedFileName);
					if (file.exists() && file.isFile()) {
						for (int i = 2; i < 100000; i++) {
							savedFileName = filePath + "/" + pref + name + suff + "-" + i + ext;
							File file2 = new File(savedFileName);
							if (file2.exists() && file2.isFile()) {
							} else {
								break;
							}
						}
					}
				}
			}
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) {
				try {
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}
		}

	}

	/**
	 * With dPath, the file goes to PathB joined directly with filename. Otherwise filename is used
	 * as given. The PNG branch depends on the extension of the file written.
	 */
	public void saveImageMSingle(String filename, boolean dPath, String PathB) {
		if (dPath == true) { // Use Destination Filepath
			// No numbering or collision check is made, so an existing file at this name is written
			// over.
			String savedFileName = "";
			String filePath = originalImagePath.substring(0, originalImagePath.lastIndexOf(File.separator));
			// Example: PathB "/out/" and filename "a.png" give "/out/a.png".
			savedFileName = PathB + filename;
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) { // if saved as
															// png. If
															// outputted as png
															// but inDPI is 0,
															// it will still be
															// 0.
				try {
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}
		} else { // Use Source Filepath

			String savedFileName = "";
			String filePath = originalImagePath.substring(0, originalImagePath.lastIndexOf(File.separator));
			// filename is used as given, so it can be a full path or a path relative to the
			// working folder.
			savedFileName = filename;
			if (savedFileName.endsWith(".png") && (inDPIh != 0)) {
				try {
					BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
							BufferedImage.TYPE_3BYTE_BGR);
					byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
					resizedImage.get(0, 0, data);

					Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
					if (!i.hasNext()) {
						throw new IOException("cannot get a PNG image writer");
					}
					ImageWriter iw = i.next();

					FileOutputStream fos = new FileOutputStream(savedFileName);
					ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					iw.setOutput(ios);

					ImageWriteParam iwp = iw.getDefaultWriteParam();
					ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
					IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																			// DPI
																			// info
					String format = "javax_imageio_png_1.0";
					IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
					IIOMetadataNode node = new IIOMetadataNode("pHYs");

					// convert DPI to pixels/m
					int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
					int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
					String sinDPIw = Integer.toString(iinDPIw);
					String sinDPIh = Integer.toString(iinDPIh);

					node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
					node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
					node.setAttribute("unitSpecifier", "meter");

					tree.appendChild(node);
					imd.setFromTree(format, tree);

					iw.write(new IIOImage(bImg, null, imd));
					ios.flush();
					ios.close();
					fos.flush();
					fos.close();
					iw.dispose();

				} catch (Exception e) {
					// Fall back to writing without DPI changes
					Imgcodecs.imwrite(savedFileName, resizedImage);
				}

			} else {
				Imgcodecs.imwrite(savedFileName, resizedImage);
			}
		}

	}

	/**
	 * Writes resizedImage to the given name, adding pHYs only for a lowercase "png" extension when
	 * inDPIh is not 0. The name must contain a dot, because tokens[1] is read.
	 */
	public void saveImage(String filename) {
		String[] tokens = filename.split("\\.(?=[^\\.]+$)");
		// The test is case-sensitive: "a.PNG" goes to imwrite and gets no DPI from this method.
		if (tokens[1].equals("png") && (inDPIh != 0)) {
			try {
				BufferedImage bImg = new BufferedImage(resizedImage.width(), resizedImage.height(),
						BufferedImage.TYPE_3BYTE_BGR);
				byte[] data = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
				resizedImage.get(0, 0, data);

				Iterator<ImageWriter> i = ImageIO.getImageWritersBySuffix("png");
				if (!i.hasNext()) {
					throw new IOException("cannot get a PNG image writer");
				}
				ImageWriter iw = i.next();

				FileOutputStream fos = new FileOutputStream(filename);
				ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
				iw.setOutput(ios);

				ImageWriteParam iwp = iw.getDefaultWriteParam();
				ImageTypeSpecifier its = new ImageTypeSpecifier(bImg);
				IIOMetadata imd = iw.getDefaultImageMetadata(its, iwp); // Add
																		// DPI
																		// info
				String format = "javax_imageio_png_1.0";
				IIOMetadataNode tree = (IIOMetadataNode) imd.getAsTree(format);
				IIOMetadataNode node = new IIOMetadataNode("pHYs");

				// convert DPI to pixels/m
				int iinDPIw = (int) (Math.ceil(inDPIw / 0.0254));
				int iinDPIh = (int) (Math.ceil(inDPIh / 0.0254));
				String sinDPIw = Integer.toString(iinDPIw);
				String sinDPIh = Integer.toString(iinDPIh);

				node.setAttribute("pixelsPerUnitXAxis", sinDPIw);
				node.setAttribute("pixelsPerUnitYAxis", sinDPIh);
				node.setAttribute("unitSpecifier", "meter");

				tree.appendChild(node);
				imd.setFromTree(format, tree);

				iw.write(new IIOImage(bImg, null, imd));
				ios.flush();
				ios.close();
				fos.flush();
				fos.close();
				iw.dispose();

			} catch (Exception e) {
				// Fall back to writing without DPI changes
				Imgcodecs.imwrite(filename, resizedImage);
			}

		} else {
			Imgcodecs.imwrite(filename, resizedImage);
		}
	}

	/**
	 * Edges are measured at 0 and at width or height, not width-1. Example with width 500: x = 2.5
	 * or x = 499 lies within 3 and is dropped, while x = 3 is kept, since the test is strict.
	 */
	private boolean isOnBoundary(Point p, Mat image) {
		final double x = p.x;
		final double y = p.y;
		// Check X
		if ((Math.abs(x) < boundingThreshold) || (Math.abs(x - image.width()) < boundingThreshold)) {
			return true;
		}
		// Check Y
		if ((Math.abs(y) < boundingThreshold) || (Math.abs(y - image.height()) < boundingThreshold)) {
			return true;
		}
		return false;
	}

	/**
	 * Straightens and crops one image. It pads and pre-rotates, thresholds the blurred copy, fits
	 * the smallest rotated rectangle around all contour points and rotates that upright. With rot
	 * 0 it crops here. Otherwise it finds the centre of the region again and hands the work to
	 * fix2, which sets fixedImage, and this method returns null.
	 */
	public Mat fix(double pad, double rot, double prerot, int intThreshold, boolean multi) {
		// Get Image
		Mat image;
		// multi reads singleImage, which fixMultiExe and fixMultiExeSinglesNoSave fill before
		// calling.
		if (multi == true) {
			image = singleImage.clone();
		} else {
			image = originalImage.clone();
		}
		// Get Avg Background Intensity Value
		double[] bgPt = image.get(1, 1);
		// Resamples the background from this image, replacing the value loadImage stored.
		avgBGColor = (bgPt[0] + bgPt[1] + bgPt[2]) / 3;
		// Assign Variables per Background Color
		if (avgBGColor < 128) { // If darker background
			// Dark background: with THRESH_BINARY_INV, pixels above the threshold become 0 and the
			// rest 255.
			binaryImageThreshold = intThreshold;
			threshType = Imgproc.THRESH_BINARY_INV;
			// Padding uses the sampled background colour, so added borders blend with the scan.
			bgScalar = new Scalar(bgPt[0], bgPt[1], bgPt[2]);
			bgScalarBin = new Scalar(0);
			boxScalar = new Scalar(0, 255, 0);
		} else { // If lighter background - Assume origin image is padded white
			// Light background: THRESH_TOZERO keeps pixels above the threshold at their value and
			// sets the rest to 0.
			binaryImageThreshold = intThreshold;
			threshType = Imgproc.THRESH_TOZERO;
			bgScalar = new Scalar(bgPt[0], bgPt[1], bgPt[2]);
			bgScalarBin = new Scalar(255);
			boxScalar = new Scalar(255, 0, 0);
		}
		double oH = image.rows(); // orig Height
		double oW = image.cols(); // orig Width
		Mat image2 = new Mat(); // new Mat
		// The border makes room for any rotation. Example: 300 rows by 400 columns gives a
		// diagonal of 500, so diffH = 200 and diffW = 100. Then 200 is added on every side, giving
		// a 700x800 canvas.
		double diagonal = Math.sqrt(oH * oH + oW * oW);
		int diffH = (int) (diagonal) - (int) (oH);
		int diffW = (int) (diagonal) - (int) (oW);
		int diffMax = Math.max(diffH, diffW);
		Core.copyMakeBorder(image, image2, diffMax, diffMax, diffMax, diffMax, bType, bgScalar); // Add
																									// border

		double oH2 = image2.rows();
		double oW2 = image2.cols();

		Point center = new Point(oW2 / 2, oH2 / 2);
		prerot = -prerot; // Negative for some reason, OpenCV
		// Rotates about the canvas centre at scale 1. The canvas keeps its size, and uncovered
		// corners take bgScalar.
		Mat rotationMatrix = Imgproc.getRotationMatrix2D(center, prerot, 1.0);

		Size canvasSize = new Size(image2.width(), image2.height());
		// Pre-rotation is done in place. image3 below keeps an unblurred copy for the final crop,
		// while image2 is blurred and used only for detection.
		Imgproc.warpAffine(image2, image2, rotationMatrix, canvasSize, Imgproc.INTER_CUBIC, bType, bgScalar);
		// Save to show
		Mat image3 = image2.clone();

		// 1st Threshold
		Imgproc.medianBlur(image2, image2, blurRange);
		// Detection uses a one-channel mask made from the blurred grey image.
		Mat binary = new Mat();
		binary.create(new Size(image2.cols(), image2.rows()), CvType.CV_8UC1);
		binary.setTo(bgScalarBin);
		Mat temp = new Mat();
		Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(temp, binary, binaryImageThreshold, 255, threshType);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

		// RETR_LIST returns every contour with no hierarchy. CHAIN_APPROX_SIMPLE keeps only the
		// ends of straight runs, which is enough for the rectangle fit.
		Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

		// Making all contours into one List<Point> that lies not on boundaries
		List<Point> pt = new ArrayList<Point>();
		// Points from all contours are pooled into one set, minus those near the canvas edge, so
		// the fit covers the whole foreground and not one contour.
		for (int i = 0; i < contours.size(); i++) {
			for (int j = 0; j < contours.get(i).toArray().length; j++) {
				Point p = contours.get(i).toArray()[j];
				if (isOnBoundary(p, image2)) {
					continue;
				}
				pt.add(p);
			}
		}

		MatOfPoint2f pts = new MatOfPoint2f();
		pts.fromList(pt);

		// The smallest rotated rectangle that encloses every pooled point. Its centre, size and
		// angle drive the deskew.
		RotatedRect minRect = Imgproc.minAreaRect(pts);
		Point[] point = new Point[4];
		minRect.points(point);

		for (int i = 0; i < 4; i++) {
			Imgproc.line(image2, point[i], point[(i + 1) % 4], new Scalar(255, 0, 0)); // Draws
																						// blue
																						// box
		}

		Mat rotated = new Mat();
		Mat cropped = new Mat();
		// Angles below -45 are shifted by 90 and width and height are swapped. Example: -80
		// becomes 10, so the turn stays within 45 degrees and the size matches the upright box.
		double angle = minRect.angle;
		Size rect_size = minRect.size;
		if (minRect.angle < -45.) {
			angle += 90.0;
			double tmp = rect_size.width;
			rect_size.width = rect_size.height;
			rect_size.height = tmp;
		}
		// rotate the image
		Mat M = Imgproc.getRotationMatrix2D(minRect.center, angle, 1.0);
		// Rotates the unblurred copy about the rectangle centre so the box becomes axis-aligned,
		// keeping the canvas size.
		Imgproc.warpAffine(image3, rotated, M, image3.size(), Imgproc.INTER_CUBIC, bType, bgScalar);
		// With no extra rotation, the crop is the box plus pad on each side. Example: 200x100 with
		// pad 10 gives 220x120 around the rectangle centre.
		if (rot == 0) {
			rect_size.width += pad * 2;
			rect_size.height += pad * 2;
			Imgproc.getRectSubPix(rotated, rect_size, minRect.center, cropped);
			fixedImage = cropped;
			return cropped;
		}
		// 2nd Threshold
		Mat rotClone = rotated.clone();
		// Second pass on the deskewed image, to find where the region now lies before the extra
		// rotation.
		Imgproc.medianBlur(rotClone, rotClone, blurRange);
		Mat binaryC = new Mat();
		binaryC.create(new Size(rotClone.cols(), rotClone.rows()), CvType.CV_8UC1);
		binaryC.setTo(bgScalarBin);
		Mat tempC = new Mat();
		Imgproc.cvtColor(rotClone, tempC, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(tempC, binaryC, binaryImageThreshold, 255, threshType);
		List<MatOfPoint> contoursC = new ArrayList<MatOfPoint>();
		Imgproc.findContours(binaryC, contoursC, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

		// Making all contours into one List<Point> that lies not on boundaries
		List<Point> ptC = new ArrayList<Point>();
		// The bounds start inverted (max 0, min the full size) so that the first point sets them.
		double maxXC = 0;
		double minXC = rotClone.width();
		double maxYC = 0;
		double minYC = rotClone.height();
		for (int i = 0; i < contoursC.size(); i++) {
			for (int j = 0; j < contoursC.get(i).toArray().length; j++) {
				Point pC = contoursC.get(i).toArray()[j];
				// image2 has the same size as rotClone, so the edge test uses the right
				// dimensions.
				if (isOnBoundary(pC, image2)) {
					continue;
				}
				pt.add(pC);
				if (pC.x > maxXC) {
					maxXC = pC.x;
				}
				if (pC.x < minXC) {
					minXC = pC.x;
				}
				if (pC.y > maxYC) {
					maxYC = pC.y;
				}
				if (pC.y < minYC) {
					minYC = pC.y;
				}
			}
		}

		MatOfPoint2f ptsC = new MatOfPoint2f();
		ptsC.fromList(ptC);
		// The midpoint of the point spread. With no qualifying points it falls to the middle of the
		// image, width/2 and height/2.
		Point frCenterC = new Point(minXC + (maxXC - minXC) / 2, minYC + (maxYC - minYC) / 2);
		// fix2 sets fixedImage from the deskewed unblurred image. Callers then read fixedImage,
		// since this method returns null.
		fix2(rotated, pad, rot, frCenterC, avgBGColor);
		return null;
	}

	/**
	 * Rotates the deskewed image by rot about mrc, detects the region again and crops its
	 * axis-aligned bounds plus pad. It relies on the threshold fields and bgScalar set by fix.
	 */
	public Mat fix2(Mat rotated, double pad, double rot, Point mrc, double avgBGColor) {
		// Rotate
		Mat image = rotated.clone();
		// The sign is flipped as fix does for prerot, so both angles turn the same way.
		rot = -rot;
		double oH = image.rows(); // orig Height
		double oW = image.cols(); // orig Width

		double diagonal = Math.sqrt(oH * oH + oW * oW);

		// A square canvas with the diagonal as its side. Example: 700x800 gives about 1063x1063.
		Size canvasSize = new Size(diagonal, diagonal);

		// The rotation centre is the region midpoint from fix, so the region turns in place.
		Mat rotationMatrix = Imgproc.getRotationMatrix2D(mrc, rot, 1.0);
		Imgproc.warpAffine(image, image, rotationMatrix, canvasSize, Imgproc.INTER_CUBIC, bType, bgScalar);
		// Save to show
		Mat image2 = image.clone();
		// The blur happens after the clone, so image2 stays sharp for the final crop.
		Imgproc.medianBlur(image, image, blurRange);
		Mat binary = new Mat();
		binary.create(new Size(image.cols(), image.rows()), CvType.CV_8UC1);
		binary.setTo(bgScalarBin);
		Mat temp = new Mat();
		Imgproc.cvtColor(image, temp, Imgproc.COLOR_BGR2GRAY);
		Imgproc.threshold(temp, binary, binaryImageThreshold, 255, threshType);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

		// Making all contours into one List<Point> that lies not on boundaries
		List<Point> pt = new ArrayList<Point>();
		// Bounds start inverted so the first kept point sets them. With no kept points the crop
		// size reduces to the pad and its centre falls at the middle of the image.
		double maxX = 0;
		double minX = image.width();
		double maxY = 0;
		double minY = image.height();
		for (int i = 0; i < contours.size(); i++) {
			for (int j = 0; j < contours.get(i).toArray().length; j++) {
				Point p = contours.get(i).toArray()[j];
				if (isOnBoundary(p, image)) {
					continue;
				}
				pt.add(p);
				if (p.x > maxX) {
					maxX = p.x;
				}
				if (p.x < minX) {
					minX = p.x;
				}
				if (p.y > maxY) {
					maxY = p.y;
				}
				if (p.y < minY) {
					minY = p.y;
				}
			}
		}

		MatOfPoint2f pts = new MatOfPoint2f();
		pts.fromList(pt);
		// The span of the points plus pad on both sides. Example: x from 40 to 240 with pad 10 gives
		// a width of 220.
		double bbw = maxX - minX + pad * 2;
		double bbh = maxY - minY + pad * 2;
		Size flatRectSize = new Size(bbw, bbh);
		// Centre of the point spread. Example: x from 40 to 240 gives a centre x of 140.
		Point frCenter = new Point(minX + (maxX - minX) / 2, minY + (maxY - minY) / 2);

		Mat cropped = new Mat();
		// getRectSubPix samples around the centre, and areas outside the image are filled from the
		// border pixels.
		Imgproc.getRectSubPix(image2, flatRectSize, frCenter, cropped);
		fixedImage = cropped;
		return cropped;
	}

	/**
	 * Finds several regions in originalImage. Each contour is simplified, its bounding box is
	 * filtered by size, and the box is enlarged by dblMultiTolerance and cropped into bboxes. The
	 * preview with drawn boxes goes into fixedImage.
	 */
	public Mat fixMulti(double pad, double rot, double prerot, int intThreshold, double dblMultiTolerance, double dblMinSize,double dblMaxSize) {

		// Get Image
		Mat image = originalImage.clone();
		// Get Avg Background Intensity Value
		double[] bgPt = image.get(1, 1);
		avgBGColor = (bgPt[0] + bgPt[1] + bgPt[2]) / 3;
		// Assign Variables per Background Color
		if (avgBGColor < 128) { // If darker background
			binaryImageThreshold = intThreshold;
			threshType = Imgproc.THRESH_BINARY_INV;
			// Fill colours here are pure black or pure white, not the sampled pixel as in fix.
			bgScalar = new Scalar(0, 0, 0);
			bgScalarBin = new Scalar(0);
			boxScalar = new Scalar(0, 255, 0);
		} else { // If lighter background - Assume origin image is padded white
			binaryImageThreshold = intThreshold;
			threshType = Imgproc.THRESH_TOZERO;
			bgScalar = new Scalar(255, 255, 255);
			bgScalarBin = new Scalar(255);
			boxScalar = new Scalar(255, 0, 0);
		}

		// Save to show
		Mat image2 = image.clone();
		// image2 receives the drawn boxes, while image3 stays clean so the crops carry no box
		// lines.
		Mat image3 = image.clone();
		Imgproc.medianBlur(image, image, blurRange);
		Mat binary = new Mat();
		binary.create(new Size(image.cols(), image.rows()), CvType.CV_8UC1);
		binary.setTo(bgScalarBin);
		Mat temp = new Mat();
		Imgproc.cvtColor(image, temp, Imgproc.COLOR_BGR2GRAY);
		// The mode is always THRESH_BINARY here, whatever threshType holds: pixels above the
		// threshold become 255 and the rest 0.
		Imgproc.threshold(temp, binary, binaryImageThreshold, 255, Imgproc.THRESH_BINARY);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		MatOfPoint2f approxCurve = new MatOfPoint2f();
		Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		// Both lists are cleared so that indices refer only to this detection.
		bbArrayID.clear();
		bboxes.clear();
		int j=0;
		for (int i = 0; i < contours.size(); i++) {
			// Convert contours(i) from MatOfPoint to MatOfPoint2f
			MatOfPoint2f contour2f = new MatOfPoint2f( contours.get(i).toArray() );
			// Approximate the contour with a polygon
			double approxDistance = Imgproc.arcLength(contour2f, true)*0.02;
			// The tolerance is 2% of the closed contour's perimeter. Example: a perimeter of 1000
			// gives 20 pixels.
			Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

			//Convert back to MatOfPoint
			MatOfPoint points = new MatOfPoint( approxCurve.toArray() );
			// Get bounding rect of contour
			Rect rect = Imgproc.boundingRect(points);
			// The crop is the box scaled by the tolerance around its centre. Example: 200x100 at
			// 1.2 gives 240x120. The centre uses integer division, so a width of 201 puts it 100
			// in from x.
			Size rectSize = new Size( rect.width*dblMultiTolerance, rect.height*dblMultiTolerance);
			Point rectCenter = new Point (rect.x+ rect.width/2,rect.y+rect.height/2);
			// Example: x = 100, width = 200, tolerance 1.2 give dblAdjust 0.2. The drawn box then
			// runs from x = 60 to 340.
			double dblAdjust = dblMultiTolerance-1;

			// Both sides must lie strictly between the limits. Example: with min 50, a box 50 wide
			// is rejected.
			if(rect.size().height > dblMinSize && rect.size().width > dblMinSize&& rect.size().height < dblMaxSize && rect.size().width < dblMaxSize)
			{
			Imgproc.rectangle(image2, new Point (rect.x-rect.width*dblAdjust,rect.y-rect.height*dblAdjust), new Point (rect.x+rect.width*dblMultiTolerance,rect.y+rect.height*dblMultiTolerance), boxScalar, 6);
			Mat single = new Mat();
			// Crops from the unblurred, unannotated copy.
			Imgproc.getRectSubPix(image3, rectSize, rectCenter, single);
			bboxes.add(single);
			// Records the contour index for the crop just added, keeping the two lists aligned.
			bbArrayID.add(i);
			j++;
			}
		}
		// j counts the accepted boxes, which matches the size of bboxes.
		bbCount = j;
		// The preview becomes fixedImage, so a resize and save straight after this would write the
		// annotated image.
		fixedImage = image2;
		return image2;
	}
	/**
	 * Runs one crop through the whole single-image path: fix, then resize, then saveImageM. bbNo
	 * must lie from 0 to bbCount-1.
	 */
	public Mat fixMultiExe(double pad, double rot, double prerot, int intThreshold,String pref, String name, String suff, String ext, boolean dPath, String PathB, String strX2, double dblX, int bbNo) {
		
		// The crop is cloned so that fix does not touch the copy kept in bboxes.
		Mat single = bboxes.get(bbNo);
		// Get Image
		singleImage = single.clone();
		// Passing true makes fix read singleImage. If rot is not 0, fix2 sets fixedImage, which
		// resize then uses.
		fix(pad, rot, prerot, intThreshold, true);
		resize(strX2, dblX);
		saveImageM(pref, name, suff, ext, dPath, PathB);
		return null;
	}
	/**
	 * Same as fixMultiExe up to the fix step, leaving the result in fixedImageM for the caller
	 * instead of writing it.
	 */
	public Mat fixMultiExeSinglesNoSave(double pad, double rot, double prerot, int intThreshold, int bbNo) {
		
		Mat single = bboxes.get(bbNo);
		// Get Image
		singleImage = single.clone();
		fix(pad, rot, prerot, intThreshold, true);
		// The reference is copied, not the pixels. The next fix call assigns a new Mat to
		// fixedImage and leaves this one as it is.
		fixedImageM = fixedImage;
		return null;
	}
	
	/**
	 * Returns PNG bytes with a tEXt entry added through the native PNG metadata tree. The metadata
	 * is built for TYPE_INT_RGB whatever type buffImg has. next() throws if no PNG writer is
	 * installed.
	 */
	public byte[] writeCustomData(BufferedImage buffImg, String key, String value) throws Exception {

	      // next() is called without checking hasNext. The first registered PNG writer is used.
	      ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();

	      ImageWriteParam writeParam = writer.getDefaultWriteParam();
	      // The default metadata comes from an RGB type specifier, not from buffImg's own type.
	      ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
	      IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);

	      IIOMetadataNode textEntry = new IIOMetadataNode("tEXtEntry");
	      textEntry.setAttribute("keyword", key);
	      textEntry.setAttribute("value", value);

	      IIOMetadataNode text = new IIOMetadataNode("tEXt");
	      text.appendChild(textEntry);

	      IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
	      root.appendChild(text);

	      // mergeTree adds the tEXt entry to the writer's default PNG metadata instead of
	      // replacing it.
	      metadata.mergeTree("javax_imageio_png_1.0", root);

	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      ImageOutputStream stream = ImageIO.createImageOutputStream(baos);
	      writer.setOutput(stream);
	      writer.write(metadata, new IIOImage(buffImg, null, metadata), writeParam);
	      // The stream is closed before reading baos, so that buffered bytes reach the array.
	      stream.close();

	      return baos.toByteArray();
	   }

}
