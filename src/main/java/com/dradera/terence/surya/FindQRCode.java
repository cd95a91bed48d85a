/*
 * Reads an image from a named file or from standard input, binarizes it with ZXing's
 * HybridBinarizer and decodes every QR code in it with the TRY_HARDER hint. For the first decoded
 * code whose text starts with the given message, ignoring case, it prints the text and then each
 * result point, and exits with success. The helpers badImage, noQRCodeFound and usage report to
 * standard error and end the process with a status from ExitCode, so main relies on them never
 * returning. With the debug flag, a black-and-white PNG of the binarized matrix is also written
 * before decoding.
 */
package com.dradera.terence.surya;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class FindQRCode {
    public static final String ProgramName = "FindQRCode.jar";
    /**
     * Each matrix cell becomes a DebugScale by DebugScale block of pixels in the debug image; at 1
     * the image is exactly the matrix size.
     */
    public static final int DebugScale = 1;
    public static final SimpleDateFormat DebugTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static boolean Debug = false;

    /**
     * Process exit statuses.
     */
    public static final class ExitCode {
        public static final int Success = 0;
        public static final int IncorrectUsage = 1;
        public static final int BadFile = 2;
        public static final int NoQRFound = 3;
        public static final int WrongQR = 4;
    };

    public static void main(String[] mainArgs) {
        InputStream imageStream = null;
        BufferedImage image;
        BufferedImageLuminanceSource source;
        BinaryBitmap bitmap;
        QRCodeMultiReader reader;
        Map<DecodeHintType,Object> hints;
        Result[] results = null;
        String filename = null;
        int argcount = mainArgs.length;
        ArrayList<String> args = new ArrayList<String>(argcount);

        // Flags may appear anywhere, and positional arguments keep their order, so the first is
        // the message and the second, if present, the file; help exits with success at once.
        for (int i = 0; i < argcount; ++i) {
            String a = mainArgs[i];
            if (a.equals("--debug") ||
                a.equals("-D"))
            {
                Debug = true;
            }
            else if (a.equals("--help") ||
                a.equals("-h"))
            {
                usage(true);
            }
            else {
                args.add(a);
            }
        }

        argcount = args.size();
        if (argcount > 2 || argcount == 0) {
            usage(false);
        }

        // An unopenable file is reported as a usage error (status 1), not as BadFile.
        if (argcount == 2) {
            try {
                filename = args.get(1);
                imageStream = new FileInputStream(new File(filename));
            }
            catch ( FileNotFoundException e) {
                usage(false);
            }
        }
        else {
            // Here filename stays null, which the helpers use to pick the pipe wording and the
            // "piped" debug name.
            imageStream = System.in;
        }

        // Text the decoded QR must start with (case-insensitive)
        String matchee = args.get(0);

        // Get the image
        image = null;
        source = null;
        try {
            // ImageIO.read returns null when no reader recognises the data; catching
            // NullPointerException sends that case, like I/O errors, to badImage, so source is set
            // past this block.
            image = ImageIO.read(imageStream);
            source = new BufferedImageLuminanceSource(image);
        }
        catch (IOException | NullPointerException e) {
            badImage(filename);
        }

        bitmap = new BinaryBitmap(new HybridBinarizer(source));

        // Generate and save a BW version of the image
        if (Debug)
        {
            BitMatrix blackMatrix = null;
            try {
                blackMatrix = bitmap.getBlackMatrix();
                int width = blackMatrix.getWidth();
                int height = blackMatrix.getHeight();

                // A TYPE_BYTE_GRAY raster has a single band, so each setPixel call takes a
                // one-element array: 0 for black, 255 for white.
                BufferedImage blackImage = new BufferedImage(width * DebugScale, height * DebugScale, BufferedImage.TYPE_BYTE_GRAY);
                WritableRaster raster = blackImage.getRaster();
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        boolean isBlack = blackMatrix.get(x, y);
                        int value = (isBlack) ? 0 : 255;
                        // With DebugScale 2, cell x = 3 gives xbase 6 and fills columns 6 and 7.
                        int ybase = y * DebugScale;
                        int xbase = x * DebugScale;
                        for (int yb = 0; yb < DebugScale; ++yb) {
                            for (int xb = 0; xb < DebugScale; ++xb) {
                                raster.setPixel(xbase + xb, ybase + yb, new int[] {value});
                            }
                        }
                    }
                }

                // For input "scan.jpg" this gives "scan.jpg-debug-<timestamp>.png", placed beside
                // the input when the name has a directory.
                String debugFilename = debugFilename(filename, "png");
                File debugFile = new File(debugFilename);
                try {
                    ImageIO.write(blackImage, "png", debugFile);
                    System.err.println(String.format("Created debug image: \"%s\"", debugFilename));
                }
                catch (IOException e) {
                    System.err.println("Problem writing image!");
                }
            }
            catch (NotFoundException e) {
                // A failed debug image does not stop decoding.
                System.err.println("Problem generating black matrix");
            }
        }

        // Does it look like a QR?
        reader = new QRCodeMultiReader();
        hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
        // TRY_HARDER asks the reader to spend more time looking for codes.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            results = reader.decodeMultiple(bitmap, hints);
        }
        catch (ReaderException e) {
            // Any reader failure exits here, so results is non-null below.
            noQRCodeFound(filename);
        }

        if (results.length == 0) {
            noQRCodeFound(filename);
        }

        // Does one of the matched QRs start with our string
        for (Result result : results) {
            // An empty message matches any code; "Hello World" matches message "HELLO". Output is
            // the text followed by one "x,y" line per result point.
            if (result.getText().toLowerCase().startsWith(matchee.toLowerCase())) {
                System.out.println(result.getText());
                for (ResultPoint point : result.getResultPoints()) {
                    System.out.println(String.format("%f,%f", point.getX(), point.getY()));
                }

                System.exit(ExitCode.Success);
            }
        }
        // No? Then things are not what they seem
        System.err.println("Incorrect QR(s) were found");
        System.exit(ExitCode.WrongQR);
    }

    public static void badImage(String hintFilename) {
        if (hintFilename != null) {
            System.err.println(String.format("Could not read image from file %s", hintFilename));
        }
        else {
            System.err.println("Could not read image from pipe");
        }

        System.exit(ExitCode.BadFile);
    }

    /**
     * The timestamp has one-second resolution; a null base means the image came from standard
     * input.
     */
    public static String debugFilename(String base, String extension) {
        String baseName;
        if (base == null) {
            baseName = "piped";
        }
        else {
            baseName = base + "-debug";
        }

        String dateText = DebugTimestampFormat.format(new Date());
        return String.format("%s-%s.%s", baseName, dateText, extension);
    }   

    public static void noQRCodeFound(String hintFilename) {
        if (hintFilename != null) {
            System.err.println(String.format("No QR was found in image %s", hintFilename));
        }
        else {
            System.err.println("No QR was found in the image");
        }

        System.exit(ExitCode.NoQRFound);
    }

    /**
     * Used with true only for the help flag, giving status 0; every other call reports incorrect
     * usage.
     */
    public static void usage(boolean ok) {
        System.err.println(String.format("Usage: java -jar %s [options] message file", ProgramName));
        System.exit(ok ? ExitCode.Success : ExitCode.IncorrectUsage);
    }
}
