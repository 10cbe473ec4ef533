package kr.ixtevio.lib.zoneplayer.data;

/**
 * One row of the site_info table.
 */
public class SiteInfoData
{
    public String siteId;
    public String siteName;
    public String siteInfo;
}
