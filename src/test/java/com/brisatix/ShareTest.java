/*
 * Shares through SharePlatformModule from the JS side: weixin resolves with the launcher icon as
 * thumb when the image argument is empty, while weibo rejects.
 */
package com.brisatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ShareTest extends JsSide {
    @Test
    public void aKnownPlatformResolvesWithTheLauncherIconAndAnUnknownOneRejects() throws Exception {
        run("SharePlatformModule.share [\"weixin\",\"T\",\"C\",\"\",\"https://example.com/a\"]");
        assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg
                .endsWith("thumb=com.brisatix:drawable/ic_launcher"));
        run("SharePlatformModule.share [\"weibo\",\"T\",\"C\",\"\",\"https://example.com/a\"]");
        // The reject is code plus message: the code is exception, and the text is the one
        // ShareAction sends for a null platform.
        assertEquals("[resolve=true, reject=exception 没有选择分享平台]", heard.toString());
    }
}
