/*
 * Tests the FindQRCode command line end to end: each test writes QR images made with ZXing into a
 * per-test temporary folder, starts the program through run, and checks the exit code and the text
 * on stdout and stderr. A match must print the decoded text, then coordinate lines. Other cases
 * cover piped input, a choice between two codes, images with no matching code, unreadable files,
 * usage errors and the debug image.
 */
package com.dradera.terence.surya;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FindQRCode.main in a child JVM, as the program runs, since main ends in System.exit.
 */
class FindQRCodeTest {
    /**
     * JUnit gives each test a fresh empty folder, so the debug test can expect exactly one debug
     * file in it.
     */
    @TempDir
    Path dir;

    record Run(int exit, String out, String err) {}

    /**
     * Starts the same java binary with the test class path so the child can load FindQRCode and
     * ZXing. It reads stdout fully, then stderr, then takes the exit code from waitFor.
     */
    private Run run(File stdin, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(FindQRCode.class.getName());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // With a null stdin the child inherits the default input; otherwise the file's bytes are
        // piped in, as in readsAPipedImage.
        if (stdin != null) {
            builder.redirectInput(stdin);
        }
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out, err);
    }

    private BufferedImage qr(String text) throws Exception {
        // Encodes the text as a 200 by 200 black and white QR image.
        return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));
    }

    private File save(String name, BufferedImage image) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * On a failed exit code, the message shows the child's stderr.
     */
    private void assertFound(Run run, String text) {
        assertEquals(FindQRCode.ExitCode.Success, run.exit(), run.err());
        String[] lines = run.out().split("\\R");
        assertEquals(text, lines[0]);
        // The decoded text is followed by at least three coordinate lines.
        assertTrue(lines.length >= 4, run.out());
        for (int i = 1; i < lines.length; ++i) {
            // Each line is an x,y pair whose decimal mark may be a dot or a comma, so both
            // "12.5,-3.0" and "12,5,-3,0" pass.
            assertTrue(lines[i].matches("-?\\d+[.,]\\d+,-?\\d+[.,]\\d+"), lines[i]);
        }
    }

    @Test
    void findsTheQRCodeInAFileIgnoringCase() throws Exception {
        File image = save("one.png", qr("Hello World"));
        assertFound(run(null, "hELLO", image.getPath()), "Hello World");
    }

    @Test
    void readsAPipedImage() throws Exception {
        File image = save("one.png", qr("Hello World"));
        // Only the message is given, so the program must read the image from stdin.
        assertFound(run(image, "hello"), "Hello World");
    }

    @Test
    void picksTheQRCodeThatStartsWithTheMessage() throws Exception {
        // Puts the two codes side by side on a 400 by 200 canvas; "second" prefixes only the right
        // code, and "third" prefixes neither, which gives WrongQR.
        BufferedImage both = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = both.getGraphics();
        graphics.drawImage(qr("first code"), 0, 0, null);
        graphics.drawImage(qr("second code"), 200, 0, null);
        File image = save("two.png", both);

        assertFound(run(null, "second", image.getPath()), "second code");

        Run wrong = run(null, "third", image.getPath());
        assertEquals(FindQRCode.ExitCode.WrongQR, wrong.exit());
        assertTrue(wrong.err().contains("Incorrect QR(s) were found"), wrong.err());
    }

    @Test
    void reportsAnImageWithoutQRCode() throws Exception {
        // A new BitMatrix has no bits set, so the image is plain white with no code.
        File image = save("white.png", MatrixToImageWriter.toBufferedImage(new BitMatrix(200)));

        Run run = run(null, "x", image.getPath());
        assertEquals(FindQRCode.ExitCode.NoQRFound, run.exit());
        assertTrue(run.err().contains("No QR was found in image " + image.getPath()), run.err());
    }

    @Test
    void reportsAFileThatIsNotAnImage() throws Exception {
        File text = dir.resolve("notes.txt").toFile();
        Files.writeString(text.toPath(), "not an image");

        Run run = run(null, "x", text.getPath());
        assertEquals(FindQRCode.ExitCode.BadFile, run.exit());
        assertTrue(run.err().contains("Could not read image from file " + text.getPath()), run.err());
    }

    @Test
    void printsUsage() throws Exception {
        String missing = dir.resolve("missing.png").toString();
        // Cases are no arguments, three arguments, and a path that does not exist; each must exit
        // with IncorrectUsage and print usage to stderr.
        for (String[] args : new String[][] {{}, {"a", "b", "c"}, {"x", missing}}) {
            Run run = run(null, args);
            assertEquals(FindQRCode.ExitCode.IncorrectUsage, run.exit(), String.join(" ", args));
            assertTrue(run.err().startsWith("Usage: java -jar FindQRCode.jar"), run.err());
        }

        // The help flag also prints usage to stderr, but it exits with Success.
        Run help = run(null, "-h");
        assertEquals(FindQRCode.ExitCode.Success, help.exit());
        assertTrue(help.err().startsWith("Usage: java -jar FindQRCode.jar"), help.err());
    }

    @Test
    void debugWritesABlackAndWhiteImageBesideTheInput() throws Exception {
        File image = save("one.png", qr("Hello World"));
        assertFound(run(null, "-D", "hello", image.getPath()), "Hello World");

        // Debug files are named after the input plus "-debug-", a run of digits and dashes, and
        // ".png".
        File[] written = dir.toFile().listFiles((folder, name) -> name.matches("one\\.png-debug-[\\d-]+\\.png"));
        assertEquals(1, written.length);
        BufferedImage debug = ImageIO.read(written[0]);
        assertEquals(200, debug.getWidth());
        assertEquals(200, debug.getHeight());
        for (int y = 0; y < debug.getHeight(); ++y) {
            for (int x = 0; x < debug.getWidth(); ++x) {
                // The mask drops alpha, so each pixel must be pure black or pure white.
                int rgb = debug.getRGB(x, y) & 0xFFFFFF;
                assertTrue(rgb == 0 || rgb == 0xFFFFFF, x + "," + y);
            }
        }
    }
}
