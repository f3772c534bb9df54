package pl.jaldano.ecdbc.export;

/** Work thread representation. Does not provide GUI for communication
 * with the user. Job status is kept in getStatus() method.
 *
 */
public class WorkerThread extends Thread {
   /** Status of worker thread.
    *
    */
   public enum Status {
      RUNNING,
      DONE,
      CANCELED,
      FAILED,
   };

   /** Returns work progress value set via setProgress().

    @return the progress value
   **/
   public int getProgress() {
      return progress_;
   }

   /** Returns last note set via setProgress().

    @return the progress note
   **/
   public String getNote() {
      return note_;
   }

   /** Checks status of the step.

       @return current status.
   **/
   public Status getStatus() {
      return status_;
   }

   /** Checks if the job ended its execution.

       @return true if job ended it job, false otherwise
   **/
   public boolean isFinished() {
      // CANCELED, DONE and FAILED all count as finished, so callers must check getStatus.
      return status_ != Status.RUNNING;
   }

   /** Cancels the job. For job to be actually canceled
    * the job thread must periodically check status
    * through isCancelRequested() method.
   **/
   public void cancel() {
      // This only sets a flag; the job must poll isCancelRequested itself.
      cancelRequested_ = true;
   }

   /** Gets the exception that ended the job.

       @return null if job was stopped gracefully.
   **/
   public Exception getException() {
      return exception_;
   }

   @Override
   public void run() {
      setStatus(Status.RUNNING);

      boolean success;
      try {
         success = doRun();
         System.out.println(success);
         // A false return from doRun counts as CANCELED, not as a failure.
         if (success)
            setStatus(Status.DONE);
         else
            setStatus(Status.CANCELED);
      } catch (Exception e) {
         // The exception is stored before FAILED is set, so a reader that sees FAILED can fetch
         // it.
         exception_ = e;
         setStatus(Status.FAILED);
      }
   }

   /**
    * Subclasses override this; the default finishes at once as DONE.
    */
   protected boolean doRun() throws Exception {
      return true;
   }

   protected boolean isCancelRequested() {
      return cancelRequested_;
   }

   protected void setProgress(int progress, String note) {
      progress_ = progress;
      note_ = note;
   }

   protected void setProgress(int progress) {
      progress_ = progress;
   }

   protected void setStatus(Status status) {
      status_ = status;
   }

   private int progress_ = 0;
   /**
    * The status starts as RUNNING before start, so isFinished is false until run completes.
    */
   private volatile Status status_ = Status.RUNNING;
   private volatile boolean cancelRequested_ = false;
   private String note_ = "";
   private volatile Exception exception_;
}
