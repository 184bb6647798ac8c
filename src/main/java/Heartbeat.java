/**
 * Polling thread that starts itself on construction and calls receiveAll on the link every 25 ms
 * while the link, its host and the host's flags are non-zero, then clears the link's heartbeat
 * field.
 */
public final class Heartbeat extends Thread
{

    protected BluetoothLink target;



    public Heartbeat(Traffic traffic, BluetoothLink link)
    {
        
        this.target = link;
        this.start();

    }

    @Override
    public void run()
    {
        try
        {

            while (this.target != null && this.target.host != null && (this.target.host.flags != 0))
            {
                // delay
                try
                {
                    sleep(25);
                }
                catch(Exception e)
                {
                    // do nothing
                }

                this.target.receiveAll();
                
                
            }

        }
        catch (Exception e)
        {
        }
        this.target.heartbeat = null;
    }

}
