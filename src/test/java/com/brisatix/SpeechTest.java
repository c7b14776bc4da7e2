/*
 * Feeds recognition events and audio to RecordModule through the JS side and checks what comes
 * back. The volume level and every partial and final text arrive as events, and the running
 * content is logged. An error gives nothing at all. The recorded audio is written as a 16000 Hz
 * WAV, then played back and uploaded byte for byte.
 */
package com.brisatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zm.soundrecordlibrary.SpeechManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class SpeechTest extends JsSide {
    /**
     * The file's raw bytes are used as the sample data that the WAV must carry after its 44-byte
     * header.
     */
    private static final String AUDIO = "src/test/resources/audio/b.aac";

    @Test
    public void resultsAndLevelReachJsAndTheContentAccumulates() throws Exception {
        run("RecordModule.transRecordStart");
        run("rms 6.5");
        run("heard partial 你好");
        run("heard final 你好");
        run("heard partial 世界");
        run("heard final 世界");
        // The level 6.5 comes back formatted with two decimals.
        assertEquals("[6.50]", values("uploadTranslatedVolumeNotification", "name").toString());
        assertEquals("[你好, 你好, 世界, 世界]", values("uploadTranslatedTextNotification", "name").toString());
        // The fourth log line holds the latest result as content and the results joined as
        // allContent: 你好 then 世界 give 你好世界.
        assertEquals("content: 世界allContent: 你好世界", ShadowLog.getLogsForTag("speechContent===").get(3).msg);
    }

    @Test
    public void anErrorGivesNoText() throws Exception {
        run("RecordModule.transRecordStart");
        run("heard error 7");
        assertEquals("[]", heard.toString());
    }

    @Test
    public void theAudioIsKeptAsWavPlayedAndUploaded() throws Exception {
        run("server");
        run("RecordModule.transRecordStart");
        run("audio " + AUDIO);
        run("RecordModule.transRecordEnd");
        run("heard final 你好");
        byte[] pcm = Files.readAllBytes(Paths.get(AUDIO));
        byte[] wav = Files.readAllBytes(Paths.get(SpeechManager.getInstance(app).getAsr_audio_path()));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is the file size minus 8: a 44-byte header plus the data, less 8, gives 36
        // + data length.
        assertEquals(36 + pcm.length, header.getInt(4));
        // Offset 24 is the sample rate, and offset 40 is the size of the data chunk.
        assertEquals(16000, header.getInt(24));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        run("RecordModule.playAudioFly");
        idle(1200);
        assertEquals("[1.10]", values("audioPlayStopNotification", "name").toString());

        run("RecordModule.uploadFlyRecord");
        run("until uploadFlyAudioFinishNotification");
        // The name field is the URL the server answered, and fetching it must return the WAV
        // unchanged.
        assertEquals("[0]", values("uploadFlyAudioFinishNotification", "errorCode").toString());
        try (InputStream served = new URL(values("uploadFlyAudioFinishNotification", "name").get(0)).openStream()) {
            assertArrayEquals(wav, served.readAllBytes());
        }
    }
}
