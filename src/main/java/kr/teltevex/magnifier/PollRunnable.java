/*
 * Calls poller.update(), then re-posts poller.updateTask on poller.handler after 500 ms.
 */
package kr.teltevex.magnifier;

class PollRunnable implements Runnable
{
    final CameraSettingsApplier poller;
    
    PollRunnable(final CameraSettingsApplier poller)
    {
        this.poller = poller;
    }
    
    @Override
    public void run()
    {
        try
        {
            this.poller.update();
            this.poller.handler.postDelayed(this.poller.updateTask, 500L);
        }
        catch(final Exception e)
        {
            // An exception from update() skips the re-post, which ends the rescheduling.
            e.printStackTrace();
        }
    }
}
