/*
 * Runs the whole first start through Start.toLoginDialog and checks that the dialog left showing
 * has the login_title string as its title.
 */
package jp.co.branotec.c1Browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** 起動：初めての起動で設定にホームページを入れると、起動チェックを通ってログインダイアログが出る */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // There is no setUp, but AppFixture.stop still runs after the test so fixture state does
        // not reach later tests.
        AppFixture.stop();
    }

    @Test
    public void firstStartReachesLoginDialog() throws Exception {
        Start.toLoginDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
