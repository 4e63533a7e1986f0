/*
 * Stand-in for the dash camera's firmware update (part of the outside program the plug-in talks
 * to): the app sends the package's md5 and its update info, uploads the package through PUT
 * /file/, then the install command checks the uploaded file against the md5 and, when it matches,
 * the camera runs the new version (baseInfo "version"). API_GetUpdInfo answers the version of the
 * package waiting for install, else the running one.
 */
package standin.camera;

import static standin.camera.CameraStandIn.put;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CameraFirmware {

    /** errcode of an install whose package is missing or does not match its md5 */
    public static final int PACKAGE_INVALID = 409;

    public static void install(final CameraStandIn cam) {
        // filename, md5 (API_CheckMd5); version, desc, bigUpdateTime (API_SetUpdInfo)
        final JSONObject pending = new JSONObject();
        cam.addCommand("API_CheckMd5", body -> {
            put(pending, "filename", body.optString("filename"));
            put(pending, "md5", body.optString("md5"));
            return new JSONObject();
        });
        cam.addCommand("API_SetUpdInfo", body -> {
            put(pending, "version", body.optString("version"));
            put(pending, "desc", body.optString("desc"));
            put(pending, "bigUpdateTime", body.optInt("bigUpdateTime"));
            return new JSONObject();
        });
        cam.addCommand("API_GetUpdInfo", body -> {
            JSONObject info = new JSONObject();
            put(info, "version", pending.has("version") ? pending.optString("version") : cam.baseInfo.optString("version"));
            put(info, "desc", pending.optString("desc"));
            put(info, "bigUpdateTime", pending.optInt("bigUpdateTime"));
            return info;
        });
        cam.addCommand("API_UpgradeConfirm", body -> {
            File pkg = new File(cam.sdDir, pending.optString("filename"));
            if (!pending.has("version") || pending.optString("filename").isEmpty() || !pkg.isFile()
                    || !md5(pkg).equalsIgnoreCase(pending.optString("md5"))) {
                throw new CameraStandIn.Refused(PACKAGE_INVALID);
            }
            put(cam.baseInfo, "version", pending.optString("version"));
            pkg.delete();
            pending.remove("version");
            pending.remove("filename");
            pending.remove("md5");
            return new JSONObject();
        });
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
