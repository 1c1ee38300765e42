import com.vodafone.v10.sound.SoundTrack;

public final class SoundPlayer {
  private static SoundTrack[] tracks = null;
  public static int volume = 0x7f;

  public static final int[] keyCodes = { '0', '1', '2', '3', '4',
                             '5', '6', '7', '8', '9',
			     -10, -11, -13, -12, -20, -21,
			     -1, -2, -3, -4,
			     -6, -7, 21, 22,
			     1, 6, 2, 5, 8, -5, 20 };

  // Two action ids per entry of keyCodes; -66 marks an empty slot
  private static final int[] actions = {
    0, -66,
    1, 18,
    2, 10,
    3, 17,
    4, 12,
    5, 14,
    6, 13,
    7, 20,
    8, 11,
    9, 19,
    10, -66,
    11, -66,
    12, -66,
    13, -66,
    15, -66,
    16, -66,
    10, -66,
    11, -66,
    12, -66,
    13, -66,
    15, -66,
    16, -66,
    15, -66,
    16, -66,
    10, -66,
    11, -66,
    12, -66,
    13, -66,
    14, -66,
    14, -66,
    14, -66
  };
    
  public static boolean held[] = new boolean[ 0x15 ];

  // Ring buffer of action ids waiting to be read
  private static int head = 0;
  private static int tail = 0;
  private static int queue[] = new int[ 0x14 ];

  public static void init() {
  }
   
  static final int NONE = -66;
  
  /**
   * Entry i of keyCodes owns actions pair 2i and 2i+1, so '2' at index 2 gives {2, 10}. Unknown
   * codes give null.
   */
  public static int[] lookup(int kc){
    for (int i=0; i<keyCodes.length; i++){ 
      if (kc == keyCodes[i]) return new int[]{actions[i<<1],actions[(i<<1)+1]};
    }
    return null;
  }
  
  public static void press(int kc){
    int[] c = lookup(kc);
    if (c != null){
      for (int i=c.length; --i >= 0; ){
        if (c[i]!=NONE){
	  enqueue(c[i]);
	  // Action ids must stay below 21, the length of held.
	  held[c[i]]=true;
        }
      }
    }
  }
  
  /**
   * When full, the oldest id is dropped: head moves on so that head == tail still means empty,
   * leaving room for 19 ids.
   */
  private static void enqueue(int x){
    queue[tail++] = x; 
    if (tail >= queue.length) tail = 0;
    if (tail == head) {
      head++; 
      if (head >= queue.length) head = 0;
    }
  }

  /**
   * Only the flags are cleared; ids already queued stay queued.
   */
  public static void release(int kc) {
    int[] c = lookup(kc);
    if (c == null) return;
    for (int i=c.length; --i >= 0; ){
      if (c[i]!=NONE){
	if (held[c[i]]) {
	  held[c[i]] = false;
	}
      }
    }
  }
  
  public static boolean isHeld(int action){
    return held[action];
  }

  public static int poll(){
    // NONE doubles as the empty-queue result.
    if (head == tail) return NONE;
    int x = queue[head++];
    if (head >= queue.length) head = 0;
    return x;
  }
  
  public static void clearAll(){
    for (int i=held.length; --i>=0;) held[i]=false;
  }
  public static void flush(){
    tail = head;
    clearAll();
  }


}
