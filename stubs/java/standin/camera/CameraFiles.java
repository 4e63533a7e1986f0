/*
 * Stand-in for the dash camera's file index (part of the outside program the plug-in talks to):
 * the event list, the rear camera's event list and the playback list of the files on its SD card
 * folder, deleting files, and where its drive data and logs lie. The bytes go over GET /file/.
 * The card:
 *   Event/   event files, the type from the name's prefix (G_ 0 urgent, S_ 1 snapshot, E_ 2,
 *            P_ 8 parking); a name ending in _R (before the extension) is the rear camera's
 *   Normal/  loop recordings (type 4)
 *   Thumb/   thumbnails, Thumb/{name without extension}.jpg
 *   Drive/drive.txt  the journeys, one JSON object a line
 *   Log/     the camera's logs
 */
package standin.camera;

import static standin.camera.CameraStandIn.obj;
import static standin.camera.CameraStandIn.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraFiles {

    /** errcode of a request for a file the card does not hold */
    public static final int NO_SUCH_FILE = 406;

    public static void install(final CameraStandIn cam) {
        cam.addCommand("API_EventQuery", body -> obj("files", list(cam, "Event", false)));
        cam.addCommand("API_EventQueryRear", body -> obj("files", list(cam, "Event", true)));
        cam.addCommand("API_PlaybackQuery", body -> obj("files", list(cam, "Normal", null)));
        cam.addCommand("API_FileDelete", body -> {
            JSONArray names = body.optJSONArray("files");
            List<File> files = new ArrayList<File>();
            for (int i = 0; names != null && i < names.length(); i++) {
                File file = new File(cam.sdDir, names.optString(i));
                if (!file.isFile() || names.optString(i).contains("..")) {
                    throw new CameraStandIn.Refused(NO_SUCH_FILE);
                }
                files.add(file);
            }
            for (File file : files) {
                file.delete();
                thumb(cam, file).delete();
            }
            return obj("deleted", names == null ? new JSONArray() : names);
        });
        cam.addCommand("API_QueryDriveData", body -> {
            if (!new File(cam.sdDir, "Drive/drive.txt").isFile()) {
                throw new CameraStandIn.Refused(NO_SUCH_FILE);
            }
            return obj("path", "Drive/drive.txt");
        });
        cam.addCommand("API_QueryCameraLog", body -> {
            JSONArray logs = new JSONArray();
            for (File file : files(new File(cam.sdDir, "Log"))) {
                logs.put("Log/" + file.getName());
            }
            return obj("files", logs);
        });
    }

    /**
     * {"name": path on the card, "type", "size", "thumb": path of its thumbnail when there is one};
     * rear null lists every file of the folder.
     */
    private static JSONArray list(CameraStandIn cam, String folder, Boolean rear) {
        if (cam.baseInfo.optInt("sdcapacity") <= 0) {
            throw new CameraStandIn.Refused(CameraStandIn.NO_SDCARD);
        }
        JSONArray array = new JSONArray();
        for (File file : files(new File(cam.sdDir, folder))) {
            if (rear != null && rear != baseName(file).endsWith("_R")) {
                continue;
            }
            JSONObject item = obj("name", folder + "/" + file.getName());
            put(item, "type", type(file.getName()));
            put(item, "size", file.length());
            if (thumb(cam, file).isFile()) {
                put(item, "thumb", "Thumb/" + thumb(cam, file).getName());
            }
            array.put(item);
        }
        return array;
    }

    private static int type(String name) {
        switch (name.substring(0, Math.min(2, name.length()))) {
            case "G_":
                return 0;
            case "E_":
                return 2;
            case "N_":
                return 4;
            case "P_":
                return 8;
            default:
                return 1;
        }
    }

    private static File thumb(CameraStandIn cam, File file) {
        return new File(cam.sdDir, "Thumb/" + baseName(file) + ".jpg");
    }

    private static String baseName(File file) {
        String name = file.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static List<File> files(File dir) {
        File[] files = dir.listFiles(File::isFile);
        List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }
}
