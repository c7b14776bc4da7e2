/*
 * Drives RecordModule through JsSide's calls and checks three outcomes: the timing events sent to
 * JS, the merged audio file measured with mp4parser, and uploads to the test server. The fake
 * microphone writes a.aac into every segment, so a recording's expected length is a.aac's length
 * times the number of kept segments, whatever the idle time.
 */
package com.brisatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.zm.soundrecordlibrary.SKRecorder;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends JsSide {
    private static final String A = "src/test/resources/audio/a.aac";
    private static final String B = "src/test/resources/audio/b.aac";

    /**
     * Length in seconds: the duration in timescale units divided by the timescale. For example,
     * 441000 at 44100 gives 10.0.
     */
    private static double seconds(Track track) {
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    private static double seconds(String aac) throws Exception {
        return seconds(new AACTrackImpl(new FileDataSourceImpl(aac)));
    }

    /**
     * Records one segment for 1200 ms and returns the path of the resulting file.
     */
    private String record() throws Exception {
        run("RecordModule.startRecord");
        idle(1200);
        run("RecordModule.stopRecord");
        return SKRecorder.getInstance(app).getRecordFileName();
    }

    @Test
    public void segmentsAreTimedAndMerged() throws Exception {
        run("RecordModule.startRecord");
        idle(500);
        run("RecordModule.pauseRecord"); // within 1100 ms of the start: goes on recording
        run("RecordModule.playAudio"); // and plays nothing
        idle(700);
        run("RecordModule.pauseRecord");
        run("RecordModule.pauseRecord"); // a second pause changes nothing
        idle(500);
        run("RecordModule.resumeRecord");
        idle(1000);
        run("RecordModule.stopRecord");
        assertEquals("[]", values("playedTimeNotification", "name").toString());
        List<String> times = values("recordTimeNotification", "name");
        // Ticks come every 100 ms while recording only. There are 12 up to the pause at 1.20, none
        // during the 500 ms pause, and 10 after resuming, 22 in all ending at 2.20.
        assertEquals(22, times.size());
        assertEquals("0.10", times.get(0));
        assertEquals("1.20", times.get(11));
        assertEquals("2.20", times.get(21));
        Movie merged = MovieCreator.build(SKRecorder.getInstance(app).getRecordFileName());
        assertEquals(1, merged.getTracks().size());
        // Two segments survived, each a copy of a.aac, so the merged track is twice its length.
        assertEquals(2 * seconds(A), seconds(merged.getTracks().get(0)), 0.001);
    }

    @Test
    public void theMaximumDurationStopsTheRecording() throws Exception {
        // A limit of 1 s. It is restored to 300 in finally because later tests get the same
        // SKRecorder instance.
        SKRecorder.getInstance(app).initWithDuration(1);
        try {
            run("RecordModule.startRecord");
            idle(2000);
            run("RecordModule.pauseRecord"); // JS does not know it stopped
            run("RecordModule.stopRecord");
        } finally {
            SKRecorder.getInstance(app).initWithDuration(300);
        }
        List<String> times = values("recordTimeNotification", "name");
        assertEquals("1.00", times.get(times.size() - 1));
        // Ticks stop at the limit: ten of them, the last at 1.00, even though 2000 ms passed.
        assertEquals(10, times.size());
        Movie kept = MovieCreator.build(SKRecorder.getInstance(app).getRecordFileName());
        assertEquals(seconds(A), seconds(kept.getTracks().get(0)), 0.001);
    }

    @Test
    public void playingBetweenSegmentsKeepsEverySegment() throws Exception {
        run("RecordModule.startRecord");
        idle(1200);
        run("RecordModule.pauseRecord");
        run("RecordModule.playAudio");
        idle(1200);
        run("RecordModule.resumeRecord");
        idle(1200);
        run("RecordModule.pauseRecord");
        run("RecordModule.playAudio");
        idle(1200);
        run("RecordModule.stopRecord");
        Movie merged = MovieCreator.build(SKRecorder.getInstance(app).getRecordFileName());
        // Playing between segments drops none of them: two were recorded, so the track is twice
        // a.aac.
        assertEquals(2 * seconds(A), seconds(merged.getTracks().get(0)), 0.001);
    }

    @Test
    public void aDeletedRecordingIsNotPartOfTheNext() throws Exception {
        run("RecordModule.startRecord");
        idle(1200);
        run("RecordModule.pauseRecord");
        run("RecordModule.deleteRecord");
        String file = record();
        // The deleted first segment is gone, and the new file holds a single a.aac.
        assertEquals(seconds(A), seconds(MovieCreator.build(file).getTracks().get(0)), 0.001);
    }

    @Test
    public void pausingAfterTheRecorderFailedToPrepareDoesNotCrash() throws Exception {
        // Makes prepare throw. The test passes if pauseRecord afterwards does not throw.
        Microphone.busy = true;
        try {
            run("RecordModule.startRecord");
            idle(1200);
            run("RecordModule.pauseRecord");
        } finally {
            Microphone.busy = false;
        }
    }

    @Test
    public void dbMessagesGetThroughInACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, yet the volume event must still arrive exactly
        // once.
        Locale.setDefault(Locale.GERMANY);
        try {
            run("RecordModule.startRecord");
            idle(100);
            run("RecordModule.stopRecord");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1, values("recordRateNotification", "name").size());
    }

    @Test
    public void withoutTheStoragePermissionNothingIsRecorded() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run("RecordModule.startRecord");
        idle(500);
        // With the storage permission denied, no events at all are sent.
        assertEquals("[]", heard.toString());
    }

    @Test
    public void playbackTicksPausesResumesAndStops() throws Exception {
        record();
        heard.clear();
        run("RecordModule.playAudio");
        idle(300);
        run("RecordModule.pauseAudio");
        idle(500);
        // Three ticks in 300 ms, and none while paused.
        assertEquals("[0.10, 0.20, 0.30]", values("playedTimeNotification", "name").toString());
        run("RecordModule.resumePlayAudio");
        idle(1000);
        assertEquals("[0.10, 0.20, 0.30, 0.40, 0.50, 0.60, 0.70, 0.80, 0.90, 1.00]",
                values("playedTimeNotification", "name").toString());
        // Playback ends after 1000 ms of play, as PLAY_MS sets. The stop event carries 1.10, one
        // step past the last tick.
        assertEquals("[1.10]", values("audioPlayStopNotification", "name").toString());
    }

    @Test
    public void eachPlayCountsFromZeroAndEnds() throws Exception {
        record();
        run("RecordModule.playAudio");
        idle(1500);
        heard.clear();
        run("RecordModule.playAudio");
        idle(300);
        run("RecordModule.stopPlayAudio");
        idle(500);
        // Playing again restarts the count at 0.10, and stopPlayAudio ends the ticks.
        assertEquals("[0.10, 0.20, 0.30]", values("playedTimeNotification", "name").toString());
        run("RecordModule.deleteRecord");
        heard.clear();
        run("RecordModule.playAudio"); // nothing to play
        idle(500);
        // With no recording, playAudio sends only a stop event, with code 0 and name 0.10.
        assertEquals("[audioPlayStopNotification={errorCode=0, msg=成功, name=0.10}]", heard.toString());
    }

    @Test
    public void releaseStopsRecordingAndPlaying() throws Exception {
        record();
        run("RecordModule.playAudio");
        idle(300);
        run("RecordModule.releaseSource");
        heard.clear();
        idle(1500);
        // Release came 300 ms into playback, and no tick or stop event follows it.
        assertEquals("[]", heard.toString());
    }

    @Test
    public void theUploadServesTheRecordingAtTheUrlItReports() throws Exception {
        run("server");
        String file = record();
        run("RecordModule.uploadRecord");
        // Waits for the upload thread, whose result comes back through the main looper.
        run("until uploadAudioFinishNotification");
        assertEquals("[0]", values("uploadAudioFinishNotification", "errorCode").toString());
        try (InputStream served = new URL(values("uploadAudioFinishNotification", "name").get(0)).openStream()) {
            // The URL the server answered serves exactly the bytes of the recorded file.
            assertArrayEquals(Files.readAllBytes(Paths.get(file)), served.readAllBytes());
        }
    }

    @Test
    public void anUploadWithTheServerDownReportsFailure() throws Exception {
        record();
        run("RecordModule.uploadRecord");
        run("until uploadAudioFinishNotification");
        // With no server, the connection fails before any status is read, so errorCode is -1 and
        // name is null.
        assertEquals("[uploadAudioFinishNotification={errorCode=-1, msg=成功, name=null}]",
                heard.subList(heard.size() - 1, heard.size()).toString());
    }

    @Test
    public void appendAacListJoinsSegmentsIntoOneTrack() throws Exception {
        File dir = Files.createTempDirectory("segments").toFile();
        List<String> segments = new ArrayList<>();
        for (String segment : new String[]{A, B}) {
            Path copy = new File(dir, new File(segment).getName()).toPath();
            Files.copy(Paths.get(segment), copy);
            segments.add(copy.toString());
        }
        String out = new File(dir, "merged.m4a").getPath();
        // Joins the two raw AAC copies into one MP4 file with a single sound track.
        SKRecorder.appendAacList(segments, out);
        Movie merged = MovieCreator.build(out);
        assertEquals(1, merged.getTracks().size());
        assertEquals("soun", merged.getTracks().get(0).getHandler());
        // The merged length must equal the sum of both inputs, within a millisecond.
        assertEquals(seconds(A) + seconds(B),
                seconds(merged.getTracks().get(0)), 0.001);
    }
}
