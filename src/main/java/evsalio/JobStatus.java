/*
 * Reads and writes job status records as dom4j XML files, one file per job, keyed by process id,
 * build name and time stamp. load builds the file name with recordFile and parses it through read.
 * getJobs scans every DS_LOG_*.XML file in DS_LOG_DIR and keeps those whose parent element carries
 * the given key. save writes a copy of the parsed element with the current stage under a time
 * stamp it is given. Read and write failures are logged at error severity, not thrown.
 */
package evsalio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The status record of a job: an XML file DS_LOG_<processId>_<buildName>_<timeStamp>.XML in
 * DS_LOG_DIR that holds the job's stage (START, END, FAILED, KILLED) and its parent job.
 */
public class JobStatus
{
  private int processId;
  private String buildName;
  private long timeStamp;
  private String stage;
  private Element record;

  /**
   * Takes the key and stage from the root's attributes and its stage child; a missing or
   * non-numeric processId or timeStamp throws NumberFormatException, which read catches. The
   * element is kept so getJobs can reach its parent element and save can copy it.
   */
  private JobStatus(Element record)
  {
    this.record = record;
    processId = Integer.parseInt(record.attributeValue("processId"));
    buildName = record.attributeValue("buildName");
    timeStamp = Long.parseLong(record.attributeValue("timeStamp"));
    stage = record.elementText("stage");
  }

  /**
   * Example: processId 42, buildName Sales_EU and timeStamp 100 give DS_LOG_42_Sales_EU_100.XML
   * inside dirName.
   */
  private static File recordFile(String dirName, int processId, String buildName, long timeStamp)
  {
    return new File(dirName, "DS_LOG_" + processId + "_" + buildName + "_" + timeStamp + ".XML");
  }

  private static JobStatus read(File file)
  {
    try
    {
      // A parse failure or a bad attribute in the constructor lands in the catch below, so a
      // malformed file yields null rather than an exception.
      return new JobStatus(new SAXReader().read(file).getRootElement());
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "JobStatus cannot read " + file + " " + e);
      return null;
    }
  }

  /**
   * Returns the record of this job, or null when there is none.
   */
  public static JobStatus load(int processId, String buildName, long timeStamp)
  {
    File file = recordFile(EvsaLioServer.getRegVariable("DS_LOG_DIR"), processId, buildName, timeStamp);
    // A missing file returns null without logging; only a file that exists but cannot be read is
    // logged, by read.
    return file.isFile() ? read(file) : null;
  }

  /**
   * Returns the records whose parent is this job.
   */
  public static JobStatus[] getJobs(int processId, String buildName, long timeStamp)
  {
    File dir = new File(EvsaLioServer.getRegVariable("DS_LOG_DIR"));
    // File.list returns null when the directory is absent or unreadable; the loop condition treats
    // that as no files.
    String[] names = dir.list(new JobStatusFilenameFilter("DS_LOG_", ".XML"));
    Vector children = new Vector();
    for (int i = 0; names != null && i < names.length; i++)
    {
      // Unreadable files come back null and are skipped, as are records with no parent element.
      JobStatus job = read(new File(dir, names[i]));
      Element parent = job == null ? null : job.record.element("parent");
      // The parent's attributes are compared as strings, so a timeStamp written as 0100 would not
      // match 100.
      if (parent != null && String.valueOf(processId).equals(parent.attributeValue("processId"))
          && buildName.equals(parent.attributeValue("buildName"))
          && String.valueOf(timeStamp).equals(parent.attributeValue("timeStamp")))
        children.add(job);
    }
    // toArray fills a JobStatus array, and the cast turns the raw Vector's result into that array
    // type.
    return (JobStatus[]) children.toArray(new JobStatus[children.size()]);
  }

  public int getProcessId()
  {
    return processId;
  }

  public String getBuildName()
  {
    return buildName;
  }

  public long getTimeStamp()
  {
    return timeStamp;
  }

  public String getStage()
  {
    return stage;
  }

  public void setStage(String stage)
  {
    this.stage = stage;
  }

  /**
   * Writes the record under the given time stamp into dirName, or into DS_LOG_DIR when null.
   */
  public void save(long timeStamp, String dirName)
  {
    try
    {
      // Working on a copy leaves the stored element unchanged when the time stamp and stage are
      // overwritten below.
      Document document = DocumentHelper.createDocument(record.createCopy());
      Element root = document.getRootElement();
      // In dom4j, addAttribute replaces an existing attribute of the same name, so the new stamp
      // overrides the old one.
      root.addAttribute("timeStamp", String.valueOf(timeStamp));
      Element stageElement = root.element("stage");
      (stageElement == null ? root.addElement("stage") : stageElement).setText(stage);
      // The name is built from the new time stamp, so saving under a different stamp creates
      // another file and leaves the old one in place.
      File file = recordFile(dirName == null ? EvsaLioServer.getRegVariable("DS_LOG_DIR") : dirName,
        processId, buildName, timeStamp);
      // Written as UTF-8 through an explicit writer, so the file's encoding does not depend on the
      // platform default.
      Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      new XMLWriter(out).write(document);
      out.close();
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
    }
  }
}
