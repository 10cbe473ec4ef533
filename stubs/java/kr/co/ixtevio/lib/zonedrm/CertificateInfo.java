// Stand-in for kr.co.ixtevio.lib.zonedrm.CertificateInfo, the licence record of the player's DRM
// library, which is not available to this build (see LibZoneDRM). Only the fields the player reads.
package kr.co.ixtevio.lib.zonedrm;

public class CertificateInfo {
    /** When the licence was saved, in epoch seconds. */
    public long createDate;
    /** Validity window of the licence, in epoch seconds. */
    public long startDate;
    public long endDate;
}
