package unnamed;

/**
 * One server message waiting in the canvas queue (BrowserCanvas.messages): kind 1 is a request
 * the user accepts or declines, kind 2 a notice. The canvas shows the head of the queue and answers
 * a request with GatewayThread.answerRequest(accept, id).
 */
public final class QueuedMessage {
   /**
    * 1 request, 2 notice; the other fields each belong to one kind, as marked.
    */
   public int kind;
   public int id;
   /** Notice: 1 once it may be shown. */
   public int stage;
   /** Notice: 0 or 1, picks the default title when text is null. */
   public int variant;
   /** Notice: the body text. */
   public String sender;
   /** Notice: the title, or null for the default one. */
   public String text;
   /** Request: 1 OK/Cancel, 2 Accept/Decline. */
   public int requestType;
   /** Request: the body text. */
   public String requestSender;
   /** Request: the title, or null for the default one. */
   public String requestText;
   /** Page opened when a request is accepted, or null. */
   public String link;

   /**
    * Only kind and id are set here; the caller fills the fields of the kind, and the rest stay 0
    * or null.
    */
   public QueuedMessage(int kind, int id) {
      this.kind = kind;
      this.id = id;
   }
}
