/*
 * Writes the default camera profiles into four tables through DatabaseHandler. Each init method
 * sets the table name, calls onUpgrade with the stored versions, fills a ConfigContainer with a
 * watermark position and per-lens geometry, and saves it through the same handler. The public
 * constructor stores the versions and rebuilds all four tables, while initTable rebuilds a single
 * table by name using versions 0 and 0. The versions are static fields, so every new instance
 * overwrites them for all instances.
 */
package com.mivoro.a360tube.a360tube;

import java.util.ArrayList;

public class InitDatabase
{
    private static final String TAG = InitDatabase.class.getSimpleName();

    /**
     * These four names are also the only keys initTable accepts.
     */
    private static final String TABLE_PANOVIEW = "PanoView";
    private static final String TABLE_ELECAM = "EleCam360";
    private static final String TABLE_360GEAR = "Gear360";
    private static final String TABLE_THETA = "Theta";

    /**
     * Static, so the private constructor's reset to 0 also changes what any earlier instance would
     * pass to onUpgrade.
     */
    private static int m_iOldVersion = 0;
    private static int m_iNewVersion = 0;

    public InitDatabase(int iOldVersion, int iNewVersion)
    {
        m_iOldVersion = iOldVersion;
        m_iNewVersion = iNewVersion;

        init();
    }

    /**
     * Sets the shared versions to 0 and, unlike the constructor above, writes no table.
     */
    private InitDatabase()
    {
        m_iOldVersion = 0;
        m_iNewVersion = 0;
    }

    /**
     * Uses MainActivity.instance() as the handler's context and rebuilds the tables in the order
     * PanoView, EleCam360, Gear360, Theta, which matches camera models 0 to 3.
     */
    public void init()
    {
        DatabaseHandler db = new DatabaseHandler(MainActivity.instance());

        initPanoView(db);
        initEleCam360(db);
        initGear360(db);
        initTheta(db);
    }

    /**
     * Rebuilds one table by name with versions 0 and 0. Unknown names return false and write
     * nothing; the other tables are left as they are.
     */
    public static boolean initTable(DatabaseHandler db, String strTable)
    {
        InitDatabase init = new InitDatabase();

        // A null strTable throws a NullPointerException here, because equals is called on it.
        if (strTable.equals(TABLE_PANOVIEW))
            init.initPanoView(db);
        else if (strTable.equals(TABLE_ELECAM))
            init.initEleCam360(db);
        else if (strTable.equals(TABLE_360GEAR))
            init.initGear360(db);
        else if (strTable.equals(TABLE_THETA))
            init.initTheta(db);
        else
            return false;
        return true;
    }

    /**
     * The only single-lens profile: one lens with 220 degrees horizontal, centred at 0.5/0.5 with
     * radius 0.5, rolled 180, camera model 0.
     */
    private void initPanoView(DatabaseHandler db)
    {
        db.setTableName(TABLE_PANOVIEW);
        // Runs before save, so the table is rebuilt with the stored versions before the defaults
        // are written into it.
        db.onUpgrade(db.getWritableDatabase(), m_iOldVersion, m_iNewVersion);

        ConfigContainer container = new ConfigContainer();
        container.setWatermarkLat(-90.0d);
        container.setWatermarkLon(0.0d);

        ArrayList<LensData> lensArray = new ArrayList<>();

        LensData lens0Data = new LensData();
        lens0Data.m_fHFov = 220.0f;
        lens0Data.m_fVFov = 90.0f;
        lens0Data.m_fInputOffsetX = 0.5f;
        lens0Data.m_fInputOffsetY = 0.5f;
        lens0Data.m_fInputRadius = 0.5f;
        lens0Data.m_fBlendZone = 15.0f;
        lens0Data.m_fYaw = 0.0f;
        lens0Data.m_fRoll = 180.0f;
        lens0Data.m_fPitch = 0.0f;
        lens0Data.m_iDirection = 0;

        lensArray.add(lens0Data);

        container.setLensData(lensArray);
        container.setCameraModel(0);
        container.setCameraName("PanoView 360");

        container.save(db);
    }

    /**
     * Two lenses, centred at a quarter and at three quarters of the width and turned 180 degrees
     * apart in yaw. The second lens has a radius of 0.46 and direction 3; this is camera model 1.
     */
    private void initEleCam360(DatabaseHandler db)
    {
        db.setTableName(TABLE_ELECAM);
        db.onUpgrade(db.getWritableDatabase(), m_iOldVersion, m_iNewVersion);

        ConfigContainer container = new ConfigContainer();
        container.setWatermarkLat(-90.0d);
        container.setWatermarkLon(0.0d);

        ArrayList<LensData> lensArray = new ArrayList<>();

        LensData lens0Data = new LensData();
        lens0Data.m_fHFov = 205.0f;
        lens0Data.m_fVFov = 90.0f;
        lens0Data.m_fInputOffsetX = 0.25f;
        lens0Data.m_fInputOffsetY = 0.5f;
        lens0Data.m_fInputRadius = 0.5f;
        lens0Data.m_fBlendZone = 4.0f;
        lens0Data.m_fYaw = 0.0f;
        lens0Data.m_fRoll = 0.0f;
        lens0Data.m_fPitch = 90.0f;
        lens0Data.m_iDirection = 0;

        lensArray.add(lens0Data);

        LensData lens1Data = new LensData();
        lens1Data.m_fHFov = 205.0f;
        lens1Data.m_fVFov = 90.0f;
        lens1Data.m_fInputOffsetX = 0.75f;
        lens1Data.m_fInputOffsetY = 0.5f;
        lens1Data.m_fInputRadius = 0.46;
        lens1Data.m_fBlendZone = 4.0f;
        lens1Data.m_fYaw = 180.0f;
        lens1Data.m_fPitch = 0.0f;
        lens1Data.m_fRoll = 0.0f;
        lens1Data.m_iDirection = 3;

        lensArray.add(lens1Data);

        container.setLensData(lensArray);
        container.setCameraModel(1);
        container.setCameraName("EleCam 360");

        container.save(db);
    }

    /**
     * Same layout as EleCam360 but with 194 degrees horizontal and a second-lens radius of 0.485;
     * camera model 2.
     */
    private void initGear360(DatabaseHandler db)
    {
        db.setTableName(TABLE_360GEAR);
        db.onUpgrade(db.getWritableDatabase(), m_iOldVersion, m_iNewVersion);

        ConfigContainer container = new ConfigContainer();
        container.setWatermarkLat(-90.0d);
        container.setWatermarkLon(0.0d);

        ArrayList<LensData> lensArray = new ArrayList<>();

        LensData lens0Data = new LensData();
        lens0Data.m_fHFov = 194.0f;
        lens0Data.m_fVFov = 90.0f;
        lens0Data.m_fInputOffsetX = 0.25f;
        lens0Data.m_fInputOffsetY = 0.5f;
        lens0Data.m_fInputRadius = 0.5f;
        lens0Data.m_fBlendZone = 4.0f;
        lens0Data.m_fYaw = 0.0f;
        lens0Data.m_fRoll = 0.0f;
        lens0Data.m_fPitch = 90.0f;
        lens0Data.m_iDirection = 0;

        lensArray.add(lens0Data);

        LensData lens1Data = new LensData();
        lens1Data.m_fHFov = 194.0f;
        lens1Data.m_fVFov = 90.0f;
        lens1Data.m_fInputOffsetX = 0.75f;
        lens1Data.m_fInputOffsetY = 0.5f;
        lens1Data.m_fInputRadius = 0.485;
        lens1Data.m_fBlendZone = 4.0f;
        lens1Data.m_fYaw = 180.0f;
        lens1Data.m_fPitch = 0.0f;
        lens1Data.m_fRoll = 0.0f;
        lens1Data.m_iDirection = 3;

        lensArray.add(lens1Data);

        container.setLensData(lensArray);
        container.setCameraModel(2);
        container.setCameraName("Gear 360");

        container.save(db);
    }

    /**
     * Like Gear360 but with 190 degrees horizontal and yaws of -90 and 90, which keeps the lenses
     * 180 degrees apart; camera model 3.
     */
    private void initTheta(DatabaseHandler db)
    {
        db.setTableName(TABLE_THETA);
        db.onUpgrade(db.getWritableDatabase(), m_iOldVersion, m_iNewVersion);

        ConfigContainer container = new ConfigContainer();
        container.setWatermarkLat(-90.0d);
        container.setWatermarkLon(0.0d);

        ArrayList<LensData> lensArray = new ArrayList<>();

        LensData lens0Data = new LensData();
        lens0Data.m_fHFov = 190.0f;
        lens0Data.m_fVFov = 90.0f;
        lens0Data.m_fInputOffsetX = 0.25f;
        lens0Data.m_fInputOffsetY = 0.5f;
        lens0Data.m_fInputRadius = 0.5f;
        lens0Data.m_fBlendZone = 4.0f;
        lens0Data.m_fYaw = -90.0f;
        lens0Data.m_fRoll = 0.0f;
        lens0Data.m_fPitch = 90.0f;
        lens0Data.m_iDirection = 0;

        lensArray.add(lens0Data);

        LensData lens1Data = new LensData();
        lens1Data.m_fHFov = 190.0f;
        lens1Data.m_fVFov = 90.0f;
        lens1Data.m_fInputOffsetX = 0.75f;
        lens1Data.m_fInputOffsetY = 0.5f;
        lens1Data.m_fInputRadius = 0.485;
        lens1Data.m_fBlendZone = 4.0f;
        lens1Data.m_fYaw = 90.0f;
        lens1Data.m_fPitch = 0.0f;
        lens1Data.m_fRoll = 0.0f;
        lens1Data.m_iDirection = 3;

        lensArray.add(lens1Data);

        container.setLensData(lensArray);
        container.setCameraModel(3);
        container.setCameraName("Ricoh Theta");

        container.save(db);
    }
}
