/*
 * Supplies fixed release metadata through the getter overrides of ReleaseInfo, each returning one
 * of the private static fields at the end of the class. Because those fields are static and never
 * reassigned here, every instance reports the same values. The main method passes this class to a
 * JReleaseInfoViewer and chooses between two output calls based on its first argument.
 */
package alravex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }

  @Override
  public String getProject()
  {
    return project;
  }

  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  @Override
  public String getCopyright()
  {
    return copyright;
  }

  @Override
  public String getMail()
  {
    return mail;
  }

  @Override
  public String getVersion()
  {
    return version;
  }

  @Override
  public String getBuildRevision()
  {
    return buildRevision;
  }

  @Override
  public String getCompany()
  {
    return company;
  }

  @Override
  public String getBuildHost()
  {
    return buildHost;
  }

  @Override
  public String getBuildNumber()
  {
    return buildNumber;
  }

  @Override
  public String getHome()
  {
    return home;
  }

  public static void main(String[] args) throws Exception
  {
    // Only an exact first argument of "-t" takes the showText branch; no arguments, or any other
    // first argument, call showInfo instead.
    if (args.length==0 || !args[0].equals("-t"))
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }

  // ------------------------------------------- DATA  ------------------------------------------
    private static Date buildDate = new Date(1523564488195L);private static String project = "AlraVex";
/**
 * Each value below is a string literal, so the getters return it unchanged, with no parsing or
 * formatting.
 */
private static String buildTimeStamp = "20180412-2221";
private static String copyright = "Example Vendor Ltd.";
private static String mail = "office@vendor.example";
private static String version = "TS-3.3.0-SNAPSHOT";
private static String buildRevision = "0";
private static String company = "Example Vendor Ltd.";
private static String buildHost = "jenkins 10.10.8.68";
private static String buildNumber = "501";
private static String home = "http://www.vendor.example";

}
