// Stand-in for the Umeng update SDK (not served by any registry); lets the app's code run.
package com.umeng.update;

/**
 * What an update check found. The stand-in never finds an update, so it has nothing to carry.
 */
public class UpdateResponse {
}
