// Runs a library part the way a caller does (see README): "config" or "dmui".
import evsalio.DMUI;
import evsalio.EvsaLioConfig;

public class Examples
{
  public static void main(String[] args)
  {
    if (args[0].equals("config"))
    {
      EvsaLioConfig.listParameters();
      System.out.println("protocol of localhost:27010 = " + EvsaLioConfig.getEvsaLioProtocol("localhost", 27010));
    }
    else
    {
      System.out.println("run specification = " + new DMUI().submit());
      System.exit(0);
    }
  }
}
