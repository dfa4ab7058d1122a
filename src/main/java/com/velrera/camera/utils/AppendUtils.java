/*
 * Joins a list of MP4 clips into one file named Vlog_Snapcam_<timestamp>.mp4 in resFolderName. The
 * rotation matrix of each video track decides the path. If the matrices differ and the first clip
 * is rotated 90 or 270, and the ffmpeg binary is ready, an asynchronous three-step ffmpeg chain
 * runs. Step 1 normalises each clip to an MP4 part, step 2 turns each part into MPEG-TS, and step
 * 3 concatenates those parts and tags the result rotate=90. FFUtils calls step1, step2 and step3
 * back after each command, and the iter1, iter2, mp4Parts and tsParts fields carry progress
 * between calls. Otherwise mp4parser appends all audio and video tracks directly, and
 * WriteMovieTask writes the result in the background. Both paths delete the source clips once the
 * joined file exists, then notify the media scanner.
 */
package com.velrera.camera.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.support.Matrix;

public class AppendUtils implements FFUtils.StepCallback {

    private List<String> videoList;
    private Activity ctx;
    private ProgressDialog progress;
    /**
     * Shared by the ffmpeg chain and WriteMovieTask.doInBackground to build output names at
     * one-second resolution.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Step-1 output paths in clip order; step 2 reads them back by iter2.
     */
    private List<String> mp4Parts;
    private List<String> tsParts;
    private String resFolderName;
    private String partPrefix;
    private Matrix searchForMatrix;
    /**
     * One matrix per video track in clip order; runStep1 indexes it by clip position, so it
     * matches clips only when each clip has exactly one video track.
     */
    private List<Matrix> rotations;
    /**
     * Index of the next clip for step 1; runStep1 increments it after starting the command.
     */
    private int iter1;
    /**
     * Index of the next part for step 2, advanced the same way by runStep2.
     */
    private int iter2;
    private String resFileName1_final;

    /**
     * The list is kept by reference: both paths clear it and delete its files when they finish.
     */
    public AppendUtils(List<String> videoList, Activity ctx, String resFolderName) {
        this.videoList = videoList;
        this.ctx = ctx;
        this.resFolderName = resFolderName;
    }

    public void appendVideos() throws IOException {

        List<Movie> movies = new ArrayList<>();

        Movie resMovie;
        for (String path : videoList) {
            try {
                // One clip that cannot be parsed aborts the whole join after a log line; nothing
                // is written and no clip is deleted.
                movies.add(MovieCreator.build(path));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("reali", "System camera error");
                return;
            }
        }

        rotations = new ArrayList<>();

        for (Movie movie : movies) {
            for (Track track : movie.getTracks()) {
                // "vide" and "soun" are the MP4 handler types of video and audio tracks.
                if (track.getHandler().equals("vide")) {
                    rotations.add(track.getTrackMetaData().getMatrix());
                }
            }
        }

        // With no video track at all, rotations is empty and get(0) throws
        // IndexOutOfBoundsException out of appendVideos.
        Matrix first = rotations.get(0);
        Log.e("reali", "****");
        boolean allSame = true;
        // allSame stays true only if every video track has the same matrix as the first one.
        for (Matrix m : rotations) {
            Log.e("reali", "-" + m);
            if (!first.equals(m)) {
                Log.e("reali", "not same ");
                allSame = false;
            }
        }
        Log.e("reali", "info " + rotations.size() + " " + allSame + " AND videos " + videoList.size());

        searchForMatrix = null;

        // Clips with mixed rotations starting in portrait are re-encoded via ffmpeg; otherwise tracks are appended directly
        boolean needsFfmpeg = false;
        // The ffmpeg path is used only when the matrices differ and the first clip is rotated 90
        // or 270. Clips whose matrix equals searchForMatrix are re-encoded in runStep1.
        if (rotations.size() > 1 && !allSame) {
            // Example: matrices [ROTATE_90, ROTATE_0] differ and the first is 90, so
            // searchForMatrix becomes ROTATE_270. Neither clip matches it, so both are
            // stream-copied with rotation metadata cleared.
            if (rotations.get(0).equals(Matrix.ROTATE_90) || rotations.get(0).equals(Matrix.ROTATE_270)) {
                searchForMatrix = Matrix.ROTATE_270;
                needsFfmpeg = true;
            }

        }


        // ff_ready is set only in FFUtils' load-success callback; while it is false, even mixed
        // rotations take the direct append path below.
        if (needsFfmpeg && FFUtils.getInstance(ctx).ff_ready) {

            // The step callbacks call progress.setMessage, so the dialog created here must exist
            // before runStep1 starts.
            if (ctx != null)
                progress = ProgressDialog.show(ctx, "Information",
                        "Processing", true);
            mp4Parts = new ArrayList<>();
            // Part names look like <folder>vid_<millis>part_1.mp4, so parts from separate joins do
            // not collide.
            partPrefix = resFolderName + "vid_" + System.currentTimeMillis();
            iter1 = 0;

            if (!videoList.isEmpty()) {
                runStep1();
            } else {
                Toast.makeText(ctx, "Video compile fail 030", Toast.LENGTH_LONG).show();
            }

        } else {

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie m : movies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }


            resMovie = new Movie();

            if (audioTracks.size() > 0) {
                // Each AppendTrack plays its source tracks back to back in videoList order; audio
                // is added first, then video.
                resMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                resMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }


            new WriteMovieTask(resMovie, videoList, ctx, resFolderName).execute();
        }
    }

    /**
     * Called after each step-1 command. runStep1 has already advanced iter1, so the percentage
     * counts finished clips: 2 of 4 gives 50. When iter1 reaches the list size, step 2 starts.
     */
    @Override
    public void step1(boolean success) {

        if (success) {

            int percent = (iter1 * 100 / videoList.size());
            Log.e("reali", "ert " + iter1 + " " + videoList.size() + " - " + percent);

            progress.setMessage(percent + "% 1/3");

            if (videoList.size() > iter1) {
                runStep1();
            } else if (videoList.size() == iter1) {
                for (String s : mp4Parts) {
                    Log.e("reali", "res " + s);
                }
                Log.e("reali", "!!! done !!!");

                tsParts = new ArrayList<>();

                progress.setMessage("0% 2/3");

                File tempFolder = new File(resFolderName + "temp");
                tempFolder.mkdir();
                iter2 = 0;

                runStep2();
            } else {
                dismissProgressDialog();
                Log.e("reali", "!!! fail !!!");
            }
        } else {
            dismissProgressDialog();
            Log.e("reali", "!!! fail !!!");
        }
    }

    /**
     * The part name and iter1++ are recorded after runCommand returns; step1 reads both, so they
     * must be in place before the ffmpeg callback fires.
     */
    private void runStep1() {
        int number = iter1 + 1;
        String partName = partPrefix + "part_" + number + ".mp4";

        if (rotations.get(iter1).equals(searchForMatrix)) {
            Log.e("reali", "!!! " + number);

            // transpose=2 rotates the frames 90 degrees counter-clockwise and forces an x264
            // re-encode at CRF 20.
            String cmd[] = {"-i", videoList.get(iter1), "-vf", "transpose=2", "-c:v", "libx264", "-preset", "superfast", "-crf", "20", partName};
            Log.e("reali", "test1");
            FFUtils.getInstance(ctx).runCommand(cmd, AppendUtils.this, 1);
            Log.e("reali", "test2");

            mp4Parts.add(partName);
        } else {
            Log.e("reali", "!!! " + number);

            // Stream copy without re-encoding; only the rotate tag of the first video stream is
            // reset to 0.
            String cmd[] = {"-i", videoList.get(iter1), "-c", "copy", "-metadata:s:v:0", "rotate=0", partName};
            Log.e("reali", "test1");
            FFUtils.getInstance(ctx).runCommand(cmd, AppendUtils.this, 1);
            Log.e("reali", "test2");


            mp4Parts.add(partName);
        }

        iter1++;
    }

    private void runStep2() {
        String tsName = resFolderName + "temp/" + "v_" + System.currentTimeMillis() + ".ts";

        // h264_mp4toannexb rewrites H.264 into the Annex B byte-stream form that MPEG-TS uses, so
        // the parts can later be joined by plain byte concatenation.
        String cmd[] = {"-i", mp4Parts.get(iter2), "-c", "copy", "-bsf:v", "h264_mp4toannexb", "-f", "mpegts", tsName};
        FFUtils.getInstance(ctx).runCommand(cmd, AppendUtils.this, 2);


        // As in runStep1, the name and counter are updated right after starting the command,
        // before step2 can run.
        tsParts.add(tsName);
        iter2++;
    }

    @Override
    public void step2(boolean success) {
        if (success) {
            int percent = (iter2 * 100 / videoList.size());
            Log.e("reali", "ert2 " + iter2 + " " + videoList.size() + " - " + percent);

            progress.setMessage(percent + "% 2/3");

            if (videoList.size() > iter2) {
                runStep2();
            } else if (videoList.size() == iter2) {
                Log.e("reali", "!!! iter2 !!!");
                // Example: two parts give "a.ts|b.ts", the input list form of ffmpeg's concat
                // protocol.
                String concatInput = "";
                for (int i = 0; i < tsParts.size(); i++) {
                    concatInput += tsParts.get(i);
                    if (i != tsParts.size() - 1) {
                        concatInput += "|";
                    }
                }
                Log.e("reali", "!!! ertu !!! " + concatInput);

                StringBuffer simpleDateFormatAndTime = new StringBuffer();
                Date today = new Date();
                // Second resolution (yyyyMMddHHmmss), so joins a second or more apart get their
                // own output names.
                simpleDateFormat.format(today, simpleDateFormatAndTime, new FieldPosition(0));

                Log.e("reali", "!!! " + simpleDateFormatAndTime.toString() + " !!! ");


                resFileName1_final = resFolderName + "Vlog_Snapcam_" + simpleDateFormatAndTime.toString() + ".mp4";

                progress.setMessage("3/3 in progress");
                // Stream copy again; aac_adtstoasc converts the ADTS AAC audio from the TS parts
                // back into the form MP4 stores, and the output video is tagged rotate=90.
                String cmd[] = {"-i", "concat:" + concatInput, "-metadata:s:v", "rotate=90", "-c", "copy", "-bsf:a", "aac_adtstoasc", resFileName1_final};
                FFUtils.getInstance(ctx).runCommand(cmd, AppendUtils.this, 3);


            } else {
                dismissProgressDialog();
                Log.e("reali", "!!! fail !!!");
            }
        } else {
            dismissProgressDialog();
            Log.e("reali", "!!! fail !!!");
        }
    }

    @Override
    public void step3(boolean success) {
        if (success) {
            progress.dismiss();

            Log.e("reali", "!!! !!!!!!!!!!!!!!!!!!! !!! ");

            // On success all three sets are removed: MP4 parts, TS parts and the original clips.
            for (String path : mp4Parts) {
                new File(path).delete();
            }
            for (String path : tsParts) {
                new File(path).delete();
            }
            for (String path : videoList) {
                new File(path).delete();
            }
            videoList.clear();
            // Scans the new clip so the media store and galleries pick it up.
            MediaScannerConnection.scanFile(ctx, new String[]{resFileName1_final}, new String[]{"video/*"},
                    null);

            Toast.makeText(ctx, "Video saved " + resFileName1_final, Toast.LENGTH_LONG).show();
        } else {
            progress.dismiss();

            Log.e("reali", "!!! fail !!!");


            // On failure only the intermediate files are deleted; the original clips stay on disk,
            // but the list is still cleared.
            for (String path : mp4Parts) {
                new File(path).delete();
            }
            for (String path : tsParts) {
                new File(path).delete();
            }
            videoList.clear();
            // Scans the output folder rather than a single file, since no joined file was
            // produced.
            MediaScannerConnection.scanFile(ctx, new String[]{resFolderName}, new String[]{"video/*"},
                    null);
            Toast.makeText(ctx, "Video compile fail 033", Toast.LENGTH_LONG).show();
        }
    }

    private void dismissProgressDialog() {
        // No dialog was shown for an activity that was finishing.
        if (progress != null)
            progress.dismiss();
    }

    /**
     * Writes the mp4parser-built movie on a background thread. It shares the outer progress field
     * and the outer date format with the ffmpeg path.
     */
    private class WriteMovieTask extends AsyncTask<Void, Void, Boolean> {
        private Movie result;
        private List<String> videoList;
        private Activity ctx;
        private String resFolderName;
        private String resFileName;

        public WriteMovieTask(Movie result, List<String> videoList,
                              Activity ctx, String resFolderName) {

            this.result = result;
            this.videoList = videoList;
            this.ctx = ctx;
            this.resFolderName = resFolderName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A finishing activity cannot host a dialog, so progress is left unset and
            // dismissProgressDialog skips it.
            if (!ctx.isFinishing()) {
                progress = ProgressDialog.show(ctx, "Information",
                        "Processing", true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            StringBuffer simpleDateFormatAndTime = new StringBuffer();
            Date today = new Date();
            simpleDateFormat.format(today, simpleDateFormatAndTime, new FieldPosition(0));

            resFileName = resFolderName + "Vlog_Snapcam_" + simpleDateFormatAndTime.toString() + ".mp4";
            try {
                // Builds the full MP4 box structure in memory from the appended tracks before any
                // byte is written.
                Container out = new DefaultMp4Builder().build(result);

                // A file of the same name is truncated, so no bytes of it are left behind the new one.
                FileChannel fc = new FileOutputStream(resFileName).getChannel();
                try {
                    out.writeContainer(fc);
                } finally {
                    // The channel is closed in finally, so a write failure does not leave the file
                    // handle open; the exception then yields false.
                    fc.close();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean written) {
            super.onPostExecute(written);

            dismissProgressDialog();

            // The clips are deleted only once the joined one is written.
            if (!written) {
                // Failure clears the list but keeps the source files.
                videoList.clear();
                Toast.makeText(ctx, "Appending error", Toast.LENGTH_LONG).show();
                return;
            }
            for (String path : videoList) {
                new File(path).delete();
            }
            videoList.clear();
            MediaScannerConnection.scanFile(ctx, new String[]{resFileName}, new String[]{"video/*"},
                    null);
            Toast.makeText(ctx, "Video saved " + resFileName, Toast.LENGTH_LONG).show();

        }
    }
}
