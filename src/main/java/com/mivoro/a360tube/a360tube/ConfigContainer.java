/*
 * Holds one profile of render and upload settings, including an ordered list of per-lens
 * parameters, and moves it to and from the key/value store of DatabaseHandler. The no-argument
 * constructor fills defaults, setFrom and the copy constructor build a copy with fresh lens
 * objects, and sameAs compares two instances field by field. When given a profile, load and save
 * first pick a table with setTable. They then read or write each field under a fixed key, with the
 * lens count stored as num_lens next to the indexed lens entries. The remaining methods are
 * accessors plus helpers that derive a rendered file name and a label for the lens count.
 */
package com.mivoro.a360tube.a360tube;

import java.io.File;
import java.util.ArrayList;

public class ConfigContainer {

    private String m_strLastFile;      ///< last file used

    private int m_iOutputWidth;        ///< output width
    private int m_iOutputHeight;       ///< output height

    private int m_iSubdiv;
    private double m_fDeltaYaw;        ///< global correction of yaw
    private double m_fDeltaRoll;       ///< global correction of roll
    private double m_fDeltaPitch;      ///< global correction of pitch

    private double m_fWatermarkLat;
    private double m_fWatermarkLon;

    private float m_fThumbAtSec;       ///< thumbnail position

    private String m_strRenderHostIP;
    private String m_strRenderFarm;

    /**
     * Order matters: load, save and sameAs all work by index, and save writes each entry with its
     * list position.
     */
    private ArrayList<LensData> m_listLens;    ///< the Lens config of the images

	private int m_iCameraModel;			///< -1 -> unknown, otherwise camera model
	/**
	 * Stored under the key "camera_name"; it is the only string that sameAs compares in a
	 * null-aware way.
	 */
	private String m_strCameraModel;
    private int m_iLocalCacheSize;
    private int m_iDelayPerFrame;

    private String m_strYouTubeCredentials;     ///< credentials for YouTube
    private String m_strDefaultChannel;         ///< name of the default channel
    private String m_strFacebookCredentials;    ///< credentials for Facebook

    // ----------------------------------------------------

    public ConfigContainer() {
        // Defaults stand only until load runs: load overwrites every scalar field with the stored
        // value, or with "" or 0 when a key is absent. Only the lens list can survive a load, and
        // only when the stored lens count is not positive.
        m_strLastFile = "";

        m_iOutputWidth = 1024;
        m_iOutputHeight = 512;

        m_iSubdiv = 1;
        m_fDeltaYaw = 0.0;
        m_fDeltaRoll = 0.0;
        m_fDeltaPitch = 0.0;

        m_fWatermarkLat = -90.0;
        m_fWatermarkLon = 0.0;

        m_fThumbAtSec = 1.0f;

        m_strRenderHostIP = "127.0.0.1";
        m_strRenderFarm = "360Tube.com/render/<user>";

        // Starts with exactly one lens, so a fresh instance has getNumLens() == 1 and
        // getLenseName() gives "Single".
        LensData lensdata = new LensData();
        lensdata.m_fHFov = 220.0;
        lensdata.m_fVFov = 90.0;
        lensdata.m_fInputOffsetX = 0.5;
        lensdata.m_fInputOffsetY = 0.5;
        lensdata.m_fInputRadius = 0.5;
        lensdata.m_fBlendZone = 15.0;
        lensdata.m_fYaw = 0.0;
        lensdata.m_fRoll = 0.0;
        lensdata.m_fPitch = 0.0;
        lensdata.m_iDirection = 0;

        m_listLens = new ArrayList<LensData>();
        m_listLens.add(lensdata);

		m_iCameraModel = -1;
		m_strCameraModel = "PanoView 360";
        m_iLocalCacheSize = 104857600;

        m_iDelayPerFrame = 0;

        m_strYouTubeCredentials = "";
        m_strDefaultChannel = "";
        m_strFacebookCredentials = "";
    }

    /**
     * Delegates to setFrom, so the copy gets its own lens list and LensData objects, and editing
     * its lenses does not reach rhs.
     */
    public ConfigContainer(ConfigContainer rhs) {
        setFrom(rhs);
    }

    /**
     * Overwrites every field with the values from rhs; each lens is rebuilt field by field into a
     * new LensData, so the two containers never share lens objects.
     */
    void setFrom(ConfigContainer rhs) {
        m_strLastFile = rhs.m_strLastFile;

        m_iOutputWidth = rhs.m_iOutputWidth;
        m_iOutputHeight = rhs.m_iOutputHeight;

        m_iSubdiv = rhs.m_iSubdiv;
        m_fDeltaYaw = rhs.m_fDeltaYaw;
        m_fDeltaRoll = rhs.m_fDeltaRoll;
        m_fDeltaPitch = rhs.m_fDeltaPitch;

        m_fWatermarkLat = rhs.m_fWatermarkLat;
        m_fWatermarkLon = rhs.m_fWatermarkLon;

        m_fThumbAtSec = rhs.m_fThumbAtSec;

        m_strRenderHostIP = rhs.m_strRenderHostIP;
        m_strRenderFarm = rhs.m_strRenderFarm;

        // A new list rather than clearing the old one, so a list handed in earlier through
        // setLensData(ArrayList) is left untouched.
        m_listLens = new ArrayList<LensData>();

        // A field added to LensData must also be copied here and compared in sameAs, or copies
        // will not carry it.
        for (int i = 0; i < rhs.getNumLens(); i++) {
            LensData lensdata = rhs.getLens(i);
            LensData new_lensdata = new LensData();
            new_lensdata.m_fHFov = lensdata.m_fHFov;
            new_lensdata.m_fVFov = lensdata.m_fVFov;
            new_lensdata.m_fInputOffsetX = lensdata.m_fInputOffsetX;
            new_lensdata.m_fInputOffsetY = lensdata.m_fInputOffsetY;
            new_lensdata.m_fInputRadius = lensdata.m_fInputRadius;
            new_lensdata.m_fBlendZone = lensdata.m_fBlendZone;
            new_lensdata.m_fYaw = lensdata.m_fYaw;
            new_lensdata.m_fRoll = lensdata.m_fRoll;
            new_lensdata.m_fPitch = lensdata.m_fPitch;
            new_lensdata.m_iDirection = lensdata.m_iDirection;

            m_listLens.add(new_lensdata);
        }

		m_iCameraModel = rhs.m_iCameraModel;
		m_strCameraModel = rhs.m_strCameraModel;
        m_iLocalCacheSize = rhs.m_iLocalCacheSize;
        m_iDelayPerFrame = rhs.m_iDelayPerFrame;
        m_strYouTubeCredentials = rhs.m_strYouTubeCredentials;
        m_strDefaultChannel = rhs.m_strDefaultChannel;
        m_strFacebookCredentials = rhs.m_strFacebookCredentials;
    }

    /**
     * Numbers are compared with ==, so doubles must match exactly (0.1 + 0.2 is not equal to 0.3).
     * The lens count is checked first so that getLens(i) in the loop below stays in range on both
     * sides.
     */
    public boolean sameAs(ConfigContainer rhs) {
        if (getNumLens() != rhs.getNumLens()) return false;

        boolean same = true;

        same &= m_iOutputWidth == rhs.m_iOutputWidth;
        same &= m_iOutputHeight == rhs.m_iOutputHeight;

        same &= m_iSubdiv == rhs.m_iSubdiv;
        same &= m_fDeltaYaw == rhs.m_fDeltaYaw;
        same &= m_fDeltaRoll == rhs.m_fDeltaRoll;
        same &= m_fDeltaPitch == rhs.m_fDeltaPitch;

        same &= m_fWatermarkLat == rhs.m_fWatermarkLat;
        same &= m_fWatermarkLon == rhs.m_fWatermarkLon;

        same &= m_fThumbAtSec == rhs.m_fThumbAtSec;

        // Returns as soon as any scalar differs, before the lens and string comparisons run.
        if (!same) return false;

        for (int i = 0; i < rhs.getNumLens(); i++) {

            LensData rhs_data = rhs.getLens(i);
            LensData my_data = getLens(i);

            same &= my_data.m_fHFov == rhs_data.m_fHFov;
            same &= my_data.m_fVFov == rhs_data.m_fVFov;
            same &= my_data.m_fInputOffsetX == rhs_data.m_fInputOffsetX;
            same &= my_data.m_fInputOffsetY == rhs_data.m_fInputOffsetY;
            same &= my_data.m_fInputRadius == rhs_data.m_fInputRadius;
            same &= my_data.m_fBlendZone == rhs_data.m_fBlendZone;
            same &= my_data.m_fYaw == rhs_data.m_fYaw;
            same &= my_data.m_fRoll == rhs_data.m_fRoll;
            same &= my_data.m_fPitch == rhs_data.m_fPitch;
            same &= my_data.m_iDirection == rhs_data.m_iDirection;

            // Stops at the first lens that differs.
            if (!same) return false;
        }

		same &= m_iCameraModel == rhs.m_iCameraModel;
		// Two null camera names count as equal here.
		same &= (m_strCameraModel == null ? rhs.m_strCameraModel == null : m_strCameraModel.equals(rhs.m_strCameraModel));
        same &= m_iLocalCacheSize == rhs.m_iLocalCacheSize;
        same &= m_iDelayPerFrame == rhs.m_iDelayPerFrame;
        same &= m_strRenderHostIP.equals(rhs.m_strRenderHostIP);
        same &= m_strRenderFarm.equals(rhs.m_strRenderFarm);
        same &= m_strLastFile.equals(rhs.m_strLastFile);
        same &= m_strYouTubeCredentials.equals(rhs.m_strYouTubeCredentials);
        same &= m_strDefaultChannel.equals(rhs.m_strDefaultChannel);
        same &= m_strFacebookCredentials.equals(rhs.m_strFacebookCredentials);

        return same;
    }

    /**
     * Maps each profile from 0 to 3 to its own table and switches the handler to it; switchTable
     * also initialises that table when it is absent. Any other profile returns false and leaves
     * the handler on its current table.
     */
    public boolean setTable(DatabaseHandler database_handler, int profile) {
        if (profile > 3 || profile < 0) return false;

        switch(profile) {
            default:
            case -1:
                database_handler.switchTable("settings");
                break;

            case 0:
                database_handler.switchTable("PanoView");
                break;

			case 1:
				database_handler.switchTable("EleCam360");
				break;

			case 2:
				database_handler.switchTable("Gear360");
				break;

			case 3:
				database_handler.switchTable("Theta");
				break;
        }

        return true;
    }

    public boolean load() {
        // A new DatabaseHandler starts on the "settings" table because its constructor resets the
        // shared table name, so this loads from that table.
        DatabaseHandler database_handler = new DatabaseHandler(MainActivity.instance());
        return load(database_handler);
    }

    public boolean load(int profile) {
        DatabaseHandler database_handler = new DatabaseHandler(MainActivity.instance());
        return load(database_handler, profile);
    }

    /**
     * Fails only for an out-of-range profile; the read that follows always reports true.
     */
    public boolean load(DatabaseHandler database_handler, int profile) {

        if (!setTable(database_handler, profile)) {
            return false;
        }

        return load(database_handler);
    }

    /**
     * Reads from whichever table the handler is currently switched to. A missing key yields "" for
     * strings and 0 for numbers, replacing the constructor defaults rather than keeping them.
     */
    public boolean load(DatabaseHandler database_handler) {
        m_strLastFile = database_handler.getData("last_file");
        m_iOutputWidth = database_handler.getInt("output_width");
        m_iOutputHeight = database_handler.getInt("output_height");
        m_iSubdiv = database_handler.getInt("subdiv");
        m_fDeltaYaw = database_handler.getDouble("delta_yaw");
        m_fDeltaRoll = database_handler.getDouble("delta_roll");
        m_fDeltaPitch = database_handler.getDouble("delta_pitch");
        m_iDelayPerFrame = database_handler.getInt("delay_per_frame");
        m_fWatermarkLat = database_handler.getDouble("watermark_lat");
        m_fWatermarkLon = database_handler.getDouble("watermark_lon");
        // Stored as a double by save. Narrowing it back to float gives exactly the original value,
        // since a float widened to double and printed by Double.toString parses back unchanged.
        m_fThumbAtSec = (float) database_handler.getDouble("thumb_at_sec");
        m_strRenderHostIP = database_handler.getData("render_host_ip");
        m_strRenderFarm = database_handler.getData("render_farm");

		m_iCameraModel = database_handler.getInt("camera_model");
		m_strCameraModel = database_handler.getData("camera_name");
        m_iLocalCacheSize = database_handler.getInt("local_cache_size");

        m_strYouTubeCredentials = database_handler.getData("youtube_credentials");
        m_strDefaultChannel = database_handler.getData("default_channel");
        m_strFacebookCredentials = database_handler.getData("facebook_credentials");

        // load list of LensData

        int num_lens = database_handler.getInt("num_lens");

        // A zero or negative count leaves the current list alone; for example, a table without
        // num_lens reads 0 and keeps the constructor's single default lens.
        if (num_lens > 0) {

            // Clears the existing list object in place, so a list passed in through
            // setLensData(ArrayList) is emptied and refilled as well.
            m_listLens.clear();

            for (int i = 0; i < num_lens; i++) {

                LensData data = new LensData();
                data.load(database_handler, i);
                m_listLens.add(data);
            }
        }

        return true;
    }

    /**
     * Saves to the "settings" table, for the same reason given for load().
     */
    public boolean save() {
        DatabaseHandler database_handler = new DatabaseHandler(MainActivity.instance());
        return save(database_handler);
    }

    public boolean save(int profile) {
        DatabaseHandler database_handler = new DatabaseHandler(MainActivity.instance());
        return save(database_handler, profile);
    }

    public boolean save(DatabaseHandler database_handler, int profile) {

        if (!setTable(database_handler, profile)) {
            return false;
        }

        return save(database_handler);
    }

    /**
     * Writes to the handler's current table. Each add call deletes and reinserts one key and then
     * closes the database, so every field is rewritten separately. The result is always true.
     */
    public boolean save(DatabaseHandler database_handler) {
        database_handler.addData("last_file", m_strLastFile);
        database_handler.addInt("output_width", m_iOutputWidth);
        database_handler.addInt("output_height", m_iOutputHeight);
        database_handler.addInt("subdiv", m_iSubdiv);
        database_handler.addDouble("delta_yaw", m_fDeltaYaw);
        database_handler.addDouble("delta_roll", m_fDeltaRoll);
        database_handler.addDouble("delta_pitch", m_fDeltaPitch);
        database_handler.addInt("delay_per_frame", m_iDelayPerFrame);
        database_handler.addDouble("watermark_lat", m_fWatermarkLat);
        database_handler.addDouble("watermark_lon", m_fWatermarkLon);
        database_handler.addDouble("thumb_at_sec", m_fThumbAtSec);
        database_handler.addData("render_host_ip", m_strRenderHostIP);
        database_handler.addData("render_farm", m_strRenderFarm);
		database_handler.addInt("camera_model", m_iCameraModel);
		database_handler.addData("camera_name", m_strCameraModel);
        database_handler.addInt("local_cache_size", m_iLocalCacheSize);

        database_handler.addData("youtube_credentials", m_strYouTubeCredentials);
        database_handler.addData("default_channel", m_strDefaultChannel);
        database_handler.addData("facebook_credentials", m_strFacebookCredentials);

        // save list of LensData

        int num_lens = m_listLens.size();
        // Written alongside the lenses so that load knows how many indexed lens entries to read
        // back.
        database_handler.addInt("num_lens", num_lens);

        // Each lens is saved with its list position as index, the same index load passes when
        // reading it back.
        for (int i = 0; i < num_lens; i++) {
            m_listLens.get(i).save(database_handler, i);
        }

        return true;
    }

    // ------ accessors -----------------------------------

    public String getLastFile() {
        return m_strLastFile;
    }

    public void setLastFile(String new_lastFile) {
        m_strLastFile = new_lastFile;
    }

    /**
     * Derives the rendered name from the last file by replacing its extension, e.g. "/sd/clip.MP4"
     * gives "/sd/clip_equi.mp4". An empty last file gives "". A file name without a dot keeps its
     * whole name, even in a folder whose name has one: "/sd/a.b/clip" gives "/sd/a.b/clip_equi.mp4".
     */
    public String getRenderedFile() {

        if (m_strLastFile.isEmpty()) {
            return "";
        }

        int dot = m_strLastFile.lastIndexOf(".");
        // lastIndexOf returns -1 when nothing is found, so "clip", with neither a dot nor a
        // separator, passes the test -1 <= -1 and keeps its full length, giving "clip_equi.mp4".
        if (dot <= m_strLastFile.lastIndexOf(File.separator)) dot = m_strLastFile.length();

        return m_strLastFile.substring(0, dot) + "_equi.mp4";
    }

    /**
     * True when any of three checks holds, tried in order: the file from getRenderedFile exists,
     * Util.checkForMetaData accepts the last file, or the bare file name starts with "SAM_".
     */
    public boolean has360Version() {

        File rendered_file = new File(getRenderedFile());

        if (rendered_file.exists()) {
            return true;
        }

        if (Util.checkForMetaData(m_strLastFile)) {
            return true;
        }

        // With no separator, lastIndexOf gives -1 and the start becomes 0, so the whole string is
        // taken as the name.
        String input_filename = m_strLastFile.substring(m_strLastFile.lastIndexOf(File.separator) + 1, m_strLastFile.length());

        if (input_filename.startsWith("SAM_")) {
            return true;
        }

        return false;
    }

    public int getNumLens() {
        return m_listLens.size();
    }

    /**
     * Returns the stored object itself, so changes made to it change this container; setFrom
     * builds copies instead.
     */
    public LensData getLens(int idx) {
        return m_listLens.get(idx);
    }

    /**
     * ArrayList.set only replaces an existing entry; an index outside 0..getNumLens()-1 throws
     * IndexOutOfBoundsException.
     */
    public void setLensData(int idx, LensData new_data) {
        m_listLens.set(idx, new_data);
    }

    /**
     * Keeps the caller's list object, so later changes the caller makes to it show up here, and a
     * later load may clear and refill it.
     */
    public void setLensData(ArrayList<LensData> new_listLens) {
        m_listLens = new_listLens;
    }

    public int getOutputWidth() {
        return m_iOutputWidth;
    }

    public void setOutputWidth(int new_outputWidth) {
        m_iOutputWidth = new_outputWidth;
    }

    public int getOutputHeight() {
        return m_iOutputHeight;
    }

    public void setOutputHeight(int new_outputHeight) {
        m_iOutputHeight = new_outputHeight;
    }

    /**
     * The getter and setter read and write the per-frame delay field, saved under
     * "delay_per_frame".
     */
    public int getDelayPerFrame() {
        return m_iDelayPerFrame;
    }

    public void setDelayPerFrame(int new_delayPerFrame) {
        m_iDelayPerFrame = new_delayPerFrame;
    }

    public int getSubdiv() {
        return m_iSubdiv;
    }

    public void setSubdiv(int new_subdiv) {
        m_iSubdiv = new_subdiv;
    }

    public double getDeltaYaw() {
        return m_fDeltaYaw;
    }

    public void setDeltaYaw(double new_deltaYaw) {
        m_fDeltaYaw = new_deltaYaw;
    }

    public double getDeltaRoll() {
        return m_fDeltaRoll;
    }

    public void setDeltaRoll(double new_deltaRoll) {
        m_fDeltaRoll = new_deltaRoll;
    }

    public double getDeltaPitch() {
        return m_fDeltaPitch;
    }

    public void setDeltaPitch(double new_deltaPitch) {
        m_fDeltaPitch = new_deltaPitch;
    }

    public double getWatermarkLat() {
        return m_fWatermarkLat;
    }

    public void setWatermarkLat(double new_watermarkLat) {
        m_fWatermarkLat = new_watermarkLat;
    }

    public double getWatermarkLon() {
        return m_fWatermarkLon;
    }

    public void setWatermarkLon(double new_watermarkLon) {
        m_fWatermarkLon = new_watermarkLon;
    }

    public float getThumbAtSec() {
        return m_fThumbAtSec;
    }

    public void setThumbAtSec(float new_thumbAtSec) {
        m_fThumbAtSec = new_thumbAtSec;
    }

    public String getRenderHostIP() {
        return m_strRenderHostIP;
    }

    public void setRenderHostIP(String new_renderHostIP) {
        m_strRenderHostIP = new_renderHostIP;
    }

    public String getRenderFarm() {
        return m_strRenderFarm;
    }

    public void setRenderFarm(String new_renderFarm) {
        m_strRenderFarm = new_renderFarm;
    }

	public int getCameraModel() {
		return m_iCameraModel;
	}

	public void setCameraModel(int new_camera_model) {
		m_iCameraModel = new_camera_model;
	}

	public String getCameraName() {
		return m_strCameraModel;
	}

	public void setCameraName(String new_camera_model) {
		m_strCameraModel = new_camera_model;
	}

    // ------ translate name -------------------------------

    public String getLenseName() {

        String lense_name = "";

        // Labels the lens count; five or more all give "Many".
        switch (m_listLens.size()) {

            case 0:
                lense_name = "Zero";
                break;

            case 1:
                lense_name = "Single";
                break;

            case 2:
                lense_name = "Double";
                break;

            case 3:
                lense_name = "Tripple";
                break;

            case 4:
                lense_name = "Quadripple";
                break;

            case 5:
                lense_name = "Many";
                break;

            default:
                lense_name = "Many";
                break;
        }

        return lense_name;
    }

    public int getLocalCacheSize() {
        return m_iLocalCacheSize;
    }

    public void setLocalCacheSize(int new_localCacheSize) {
        m_iLocalCacheSize = new_localCacheSize;
    }

    public String getYouTubeCredentials() {
        return m_strYouTubeCredentials;
    }

    public void setYouTubeCredentials(String new_youTubeCredentials) {
        m_strYouTubeCredentials = new_youTubeCredentials;
    }

    public String getDefaultChannel() {
        return m_strDefaultChannel;
    }

    public void setDefaultChannel(String new_defaultChannel) {
        m_strDefaultChannel = new_defaultChannel;
    }

    public String getFacebookCredentials() {
        return m_strFacebookCredentials;
    }

    public void setFacebookCredentials(String new_facebookCredentials) {
        m_strFacebookCredentials = new_facebookCredentials;
    }

}
