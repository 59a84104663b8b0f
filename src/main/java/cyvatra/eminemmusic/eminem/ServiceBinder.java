/*
 * Holds one service instance in a Binder, so a client in the same process can get that typed
 * instance back through getService.
 */
package cyvatra.eminemmusic.eminem;

import android.app.Service;
import android.os.Binder;

/**
 * Returned by a service's onBind: bound components in this package reach the service through it.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    private final S service;

    public ServiceBinder(S service)
    {
        this.service = service;
    }

    public S getService()
    {
        return service;
    }
}
