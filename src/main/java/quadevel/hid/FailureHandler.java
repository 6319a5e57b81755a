/*
 * Callback contract for reporting an exception and deciding, from the retry count, whether to
 * retry.
 */
package quadevel.hid;

public interface FailureHandler {
	
	public void indicateFailure(Exception e);
	
	public boolean queryKeepRetrying(Exception e, int retries);

}
