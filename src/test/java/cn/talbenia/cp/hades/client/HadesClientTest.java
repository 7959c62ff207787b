/*
 * Exercises HadesClient end to end against an in-memory HadesStubServer that is started once on a
 * free port for the whole class. Each test builds content and sends it through create, update, get
 * or delete. It then checks the outcome either by downloading the returned URL or by reading width
 * and height from get's metadata map. Inputs are temporary text files, byte arrays and PNGs drawn
 * in memory, so no fixtures on disk are needed. The server's store is shared, so each test creates
 * its own keys and does not rely on the order in which tests run.
 */
package cn.talbenia.cp.hades.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.talbenia.cp.hades.client.bo.HadesClientImgBo;
import cn.talbenia.cp.hades.client.enums.HadesClientEnum;
import cn.talbenia.cp.hades.stub.HadesStubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HadesClientTest {
    /**
     * One server serves every test, and its store keeps all that earlier tests uploaded.
     */
    private static HadesStubServer server;
    /**
     * The stub accepts any prefix before /file/ or /image/, so /test only has to be used
     * consistently.
     */
    private static String base;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = new HadesStubServer(0);
        base = "http://localhost:" + server.getPort() + "/test";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void createFileFromPathAndBytesServesThem() throws IOException {
        File file = File.createTempFile("hades", ".txt");
        Files.write(file.toPath(), "from path".getBytes());
        String url = HadesClient.create(base, file.getPath(), HadesClientEnum.FILE, null);
        // A FILE upload is expected to return a full URL under the base that keeps the source's
        // suffix, here .txt from the temp file's name.
        assertTrue(url.startsWith(base + "/file/") && url.endsWith(".txt"));
        assertArrayEquals("from path".getBytes(), read(url));
        // The byte-array overload takes the suffix separately and without a dot.
        url = HadesClient.create(base, "from bytes".getBytes(), "txt", HadesClientEnum.FILE, null);
        assertArrayEquals("from bytes".getBytes(), read(url));
    }

    @Test
    public void createImageFromUrlSource() throws IOException {
        byte[] png = png(8, 6);
        String source = HadesClient.create(base, png, "png", HadesClientEnum.FILE, null);
        // The source is the http URL of the first upload. The stub fetches it while it is still
        // handling this POST.
        String url = HadesClient.create(base, source, HadesClientEnum.IMG, null);
        // A plain IMG upload stores the bytes unchanged, so the download matches the PNG byte for
        // byte.
        assertTrue(url.startsWith(base + "/image/") && url.endsWith(".png"));
        assertArrayEquals(png, read(url));
    }

    @Test
    public void processedImagesHaveTheirNewSize() throws IOException {
        HadesClientImgBo bo = new HadesClientImgBo();
        bo.setWidth("20");
        bo.setHeight("10");
        // The blank percent must not reach the request. If it did, the stub would try to parse it
        // for scaling instead of forcing the image to 20 by 10.
        bo.setPercent(" ");
        assertSize(20, 10, HadesClient.create(base, png(80, 60), "png", HadesClientEnum.IMG_SCALE, bo));
        // The same bean is reused, so the cut takes a 20 by 10 region starting at (10, 5) of the
        // 80 by 60 image.
        bo.setX("10");
        bo.setY("5");
        assertSize(20, 10, HadesClient.create(base, png(80, 60), "png", HadesClientEnum.IMG_CUT, bo));
        // A fresh bean drops width and height, so only the degree is sent. A turn of 90 degrees
        // turns 80 by 60 into 60 by 80.
        bo = new HadesClientImgBo();
        bo.setDegree("90");
        assertSize(60, 80, HadesClient.create(base, png(80, 60), "png", HadesClientEnum.IMG_ROTATE, bo));
        // A snapshot is expected as .jpg even though a PNG was sent, and it keeps its 80 by 60
        // size.
        String snapshot = HadesClient.create(base, png(80, 60), "png", HadesClientEnum.IMG_SNAPSHOT, null);
        assertTrue(snapshot.endsWith(".jpg"));
        assertSize(80, 60, snapshot);
    }

    @Test
    public void getGivesImageMetadataAndNullForFiles() throws IOException {
        Map metadata = HadesClient.get(HadesClient.create(base, png(8, 6), "png", HadesClientEnum.IMG, null));
        // The int 8 is boxed to an Integer, so the map must hold Integer values; a Long 8 would
        // not be equal.
        assertEquals(8, metadata.get("width"));
        assertEquals(6, metadata.get("height"));
        assertNull(HadesClient.get(HadesClient.create(base, png(8, 6), "png", HadesClientEnum.FILE, null)));
    }

    @Test
    public void updateReplacesFilesOnly() throws IOException {
        String key = HadesClient.create(base, "old".getBytes(), "txt", HadesClientEnum.FILE, null);
        File file = File.createTempFile("hades", ".txt");
        Files.write(file.toPath(), "from path".getBytes());
        // The full URL returned by create serves as the update key and stays valid, so read(key)
        // sees the new content.
        assertTrue(HadesClient.update(key, file.getPath(), null));
        assertArrayEquals("from path".getBytes(), read(key));
        assertTrue(HadesClient.update(key, "from bytes".getBytes(), "txt", null));
        assertArrayEquals("from bytes".getBytes(), read(key));
        String image = HadesClient.create(base, png(8, 6), "png", HadesClientEnum.IMG, null);
        // Updating an image is expected to return false and leave the stored PNG as it was.
        assertFalse(HadesClient.update(image, "new".getBytes(), "png", null));
        assertArrayEquals(png(8, 6), read(image));
    }

    @Test
    public void deleteOnlyOnce() throws IOException {
        String url = HadesClient.create(base, png(8, 6), "png", HadesClientEnum.IMG, null);
        assertTrue(HadesClient.delete(url));
        // The second delete finds nothing to remove, and get on the deleted URL then gives null.
        assertFalse(HadesClient.delete(url));
        assertNull(HadesClient.get(url));
    }

    @Test
    public void errorPathsGiveNullOrFalse() throws IOException {
        // A local path that does not exist is expected to give null rather than throw.
        assertNull(HadesClient.create(base, "/no/such/file.png", HadesClientEnum.IMG, null));
        String key = HadesClient.create(base, "kept".getBytes(), "txt", HadesClientEnum.FILE, null);
        assertFalse(HadesClient.update(key, "/no/such/file.txt", null));
        // Inserting "gone" names a file that was never stored, so the PUT replaces nothing and
        // update returns false.
        assertFalse(HadesClient.update(key.replace("/file/", "/file/gone"), "new".getBytes(), "txt", null));

        String other = "http://localhost:" + server.getPort() + "/hades";
        String url = HadesClient.create(other, png(8, 6), "png", HadesClientEnum.IMG, null);
        // Under the /hades prefix, the returned image URL is expected on the fixed host
        // fs.hades.example rather than on the stub.
        assertTrue(url.matches("http://fs\\.hades\\.example/\\w+\\.png"));

        int port;
        // Binding port 0 and closing the socket at once gives a port that most likely has no
        // listener, so every call to it fails in transport.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://localhost:" + port + "/test";
        // A transport failure is expected to give null or false from each client method rather
        // than an exception.
        assertNull(HadesClient.create(closed, png(8, 6), "png", HadesClientEnum.IMG, null));
        assertNull(HadesClient.get(closed + "/image/a.png"));
        assertFalse(HadesClient.update(closed + "/file/a.txt", "new".getBytes(), "txt", null));
        assertFalse(HadesClient.delete(closed + "/file/a.txt"));
    }

    private static void assertSize(int width, int height, String url) {
        // A null map, for an unknown URL or a file, ends the test with a NullPointerException
        // instead of an assertion failure.
        Map metadata = HadesClient.get(url);
        assertEquals(width, metadata.get("width"));
        assertEquals(height, metadata.get("height"));
    }

    private static byte[] read(String url) throws IOException {
        return IOUtils.toByteArray(new URL(url));
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A single red pixel at (1, 1) keeps the image from being uniform. Width and height must
        // therefore be at least 2, or setRGB throws.
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same arguments give the same bytes each time, and the update test relies on this
        // when it compares against a second png(8, 6).
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
