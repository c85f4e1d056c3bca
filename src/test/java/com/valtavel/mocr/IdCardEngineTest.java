/*
 * Robolectric tests of loading, unloading and reading files with the ID card engine through
 * HexMOcr. Each test starts with external storage mounted. Each ends by unloading every engine and
 * clearing the cached licence result, so no test sees another's loaded engine or licence state.
 * The return codes they fix are -99 without a licence, -2 without external storage, -1 when the
 * merged data file can't be written, 0 for a load, and the card's FormType code for a read. Card
 * pictures come from CardImages and are written to the app's cache folder.
 */
package com.valtavel.mocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valtavel.mocr.engine.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdCardEngineTest {
    private final HexMOcr ocr = new HexMOcr(RuntimeEnvironment.getApplication());
    private final Map<String, String> fields = new HashMap<>();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void unload() throws Exception {
        ocr.unloadAllEngine();
        Licence.setExpired(null);
    }

    private File dataDir() {
        return new File(Environment.getExternalStorageDirectory(), "AndroidWT/IDCard");
    }

    /**
     * A null image writes nothing, so the returned path points at a file that was not created
     * here.
     */
    private String read(String imageFile, byte[] image) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), imageFile);
        if (image != null)
            Files.write(file.toPath(), image);
        return file.getPath();
    }

    @Test
    public void withoutLicenceNothingLoadsOrReads() throws Exception {
        // With the cached check unset and no licence shipped, loading gives -99 and the engine
        // stays unloaded. Reading also gives -99 and leaves the map untouched.
        assertEquals(-99, ocr.loadEngine(EngineType.Engine_IdCard));
        assertFalse(Engine.getIdCardEngine().isLoaded());
        assertEquals(-99, ocr.readFromFile(read("front.jpg", CardImages.jpeg(CardImages.FRONT)), FormType.IdCard2, fields));
        assertTrue(fields.isEmpty());
    }

    @Test
    public void loadCopiesEngineDataOnlyForANewVersion() throws Exception {
        Licence.setExpired(false);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        assertTrue(Engine.getIdCardEngine().isLoaded());
        // The merged data file must name the first and the sixth part file. version.txt must
        // record the copied data version.
        String merged = new String(Files.readAllBytes(new File(dataDir(), "IDCARDANDROID.xml").toPath()), "UTF-8");
        assertTrue(merged.contains("IDCARDANDROID1.xml") && merged.contains("IDCARDANDROID6.xml"));
        assertEquals("1.0\n", new String(Files.readAllBytes(new File(dataDir(), "version.txt").toPath()), "UTF-8"));

        ocr.unloadEngine(EngineType.Engine_IdCard);
        assertFalse(Engine.getIdCardEngine().isLoaded());
        // The merged file is overwritten and the engine loaded again. The file survives, which
        // shows data is not copied again while version.txt matches.
        Files.write(new File(dataDir(), "IDCARDANDROID.xml").toPath(), "kept".getBytes());
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        assertEquals("kept", new String(Files.readAllBytes(new File(dataDir(), "IDCARDANDROID.xml").toPath())));
    }

    /** A folder in the way of a data file, so that copying it fails. */
    private File block(String name) throws Exception {
        File dir = new File(dataDir(), name);
        // This removes any earlier file of that name. mkdirs then creates the name as a folder
        // holding in-the-way, so writing a file there fails.
        dir.delete();
        new File(dir, "in-the-way").mkdirs();
        return dir;
    }

    private void unblock(File dir) {
        new File(dir, "in-the-way").delete();
        dir.delete();
    }

    @Test
    public void dataThatFailedToCopyIsCopiedAtTheNextLoad() throws Exception {
        Licence.setExpired(false);
        // A data file that can't be copied does not fail the load. Once the blocking folder is
        // gone, the next load must still copy it, although the first load succeeded.
        File copied = block("AdminDiv.txt");
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        unblock(copied);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        assertTrue(copied.isFile());

        ocr.unloadEngine(EngineType.Engine_IdCard);
        File merged = block("IDCARDANDROID.xml");
        // Deleting version.txt forces the data copy on the next load. With the merged file
        // blocked, that load fails with -1. After unblocking, the load writes the file and
        // succeeds.
        new File(dataDir(), "version.txt").delete();
        assertEquals(-1, ocr.loadEngine(EngineType.Engine_IdCard));
        unblock(merged);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        assertTrue(merged.isFile());
    }

    @Test
    public void loadFailsWithoutExternalStorage() throws Exception {
        Licence.setExpired(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the load stops at -2 and the engine is not marked loaded.
        assertEquals(-2, ocr.loadEngine(EngineType.Engine_IdCard));
        assertFalse(Engine.getIdCardEngine().isLoaded());
    }

    @Test
    public void readFromFileGivesTheCardTypeAndItsFields() throws Exception {
        Licence.setExpired(false);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));

        // IdCard2 is asked for, but the front card reports its own type, 2 (IdCard2_Front). Its
        // six fields land in the map, without the type line.
        assertEquals(2, ocr.readFromFile(read("front.jpg", CardImages.jpeg(CardImages.FRONT)), FormType.IdCard2, fields));
        assertEquals(6, fields.size());
        assertEquals("张三", fields.get("姓名"));
        assertEquals("110105198001010016", fields.get("公民身份号码"));

        fields.clear();
        // The back of the card reports 3 (IdCard2_Back).
        assertEquals(3, ocr.readFromFile(read("back.jpg", CardImages.jpeg(CardImages.BACK)), FormType.IdCard2, fields));
        assertEquals("北京市公安局朝阳分局", fields.get("签发机关"));
    }

    @Test
    public void readFromFileWithoutACardLeavesTheMapEmpty() throws Exception {
        Licence.setExpired(false);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));
        // A JPEG without card text, and a path with no file, both give zero or less and add
        // nothing to the map.
        assertTrue(ocr.readFromFile(read("blank.jpg", CardImages.jpeg(null)), FormType.IdCard2, fields) <= 0);
        assertTrue(ocr.readFromFile(read("missing.jpg", null), FormType.IdCard2, fields) <= 0);
        assertTrue(fields.isEmpty());
    }
}
