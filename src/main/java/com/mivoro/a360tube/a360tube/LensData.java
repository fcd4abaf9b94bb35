/*
 * Holds the geometry of one lens and writes it to, or reads it from, DatabaseHandler as named
 * entries, each key suffixed with the lens number. load and save use the same ten keys, so a lens
 * saved as number n is read back with load(db, n).
 */
package com.mivoro.a360tube.a360tube;

class LensData
{
    /**
     * The fields are doubles despite the f prefix; the float literals assigned in InitDatabase are
     * widened on assignment.
     */
    public double m_fHFov;
    public double m_fVFov;
    public double m_fInputOffsetX;
    public double m_fInputOffsetY;
    public double m_fInputRadius;
    public double m_fBlendZone;
    public double m_fYaw;
    public double m_fRoll;
    public double m_fPitch;
    public int m_iDirection;

    public void load(DatabaseHandler db, int iLensNumber)
    {
        // For lens 1 the suffix is "_1", giving keys such as "hfov_1" and "direction_1".
        String strSuffix = "_" + Integer.toString(iLensNumber);

        m_fHFov = db.getDouble("hfov" + strSuffix);
        m_fVFov = db.getDouble("vfov" + strSuffix);
        m_fInputOffsetX = db.getDouble("input_offset_x" + strSuffix);
        m_fInputOffsetY = db.getDouble("input_offset_y" + strSuffix);
        m_fInputRadius = db.getDouble("input_radius" + strSuffix);
        m_fBlendZone = db.getDouble("blend_zone" + strSuffix);
        m_fYaw = db.getDouble("yaw" + strSuffix);
        m_fRoll = db.getDouble("roll" + strSuffix);
        m_fPitch = db.getDouble("pitch" + strSuffix);

        // direction is the only entry stored and read as an int.
        m_iDirection = db.getInt("direction" + strSuffix);
    }

    public void save(DatabaseHandler db, int iLensNumber)
    {
        String strSuffix = "_" + Integer.toString(iLensNumber);

        db.addDouble("hfov" + strSuffix, m_fHFov);
        db.addDouble("vfov" + strSuffix, m_fVFov);
        db.addDouble("input_offset_x" + strSuffix, m_fInputOffsetX);
        db.addDouble("input_offset_y" + strSuffix, m_fInputOffsetY);
        db.addDouble("input_radius" + strSuffix, m_fInputRadius);
        db.addDouble("blend_zone" + strSuffix, m_fBlendZone);
        db.addDouble("yaw" + strSuffix, m_fYaw);
        db.addDouble("roll" + strSuffix, m_fRoll);
        db.addDouble("pitch" + strSuffix, m_fPitch);

        db.addInt("direction" + strSuffix, m_iDirection);
    }
}
