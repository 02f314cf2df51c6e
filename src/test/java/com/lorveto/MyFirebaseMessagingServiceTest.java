/*
 * Checks that the manifest registers MyFirebaseMessagingService for the messaging event inside
 * this package. It then delivers one data message carrying only a title to a created instance. The
 * second half asserts nothing and passes as long as onMessageReceived does not throw.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void pushMessageReachesTheRegisteredService() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // queryIntentServices resolves against the manifest's intent filters, so a missing or
        // misnamed service entry fails the assertion below.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        Bundle data = new Bundle();
        data.putString("title", "Hello");
        // The service is built through Robolectric so onCreate runs before the message arrives.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}
