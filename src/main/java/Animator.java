/**
 * Cycles through frames on the shared game clock g.now and writes the current frame into
 * g.animSlots at its slot; each tick call advances at most one frame.
 */
public class Animator {
	
	public GameImage[] frames;
	
	private Game g;
	
	private long lastTime;
	private byte slot;
	
	private byte step = 0;
	private int delay;
	
	public Animator(Game g, GameImage[] frames, byte slot, int delay) {
		
		super();
		
		this.frames = frames;
		this.g = g;
		this.slot = slot;
		this.delay = delay;
		this.lastTime = g.now;
	}

	
	// shows the first frame for delay ms, then cycles the frames every 200 ms
	public void tick()
	{
		// The modulo wraps step back to 0, so each cycle holds at step 0 for delay ms; with three
		// frames, the order is 1, 2, 0, then a delay pause.
		if (step == 0) {
			if (g.now - lastTime >= delay) {
				step++;
				// Needs at least two frames.
				g.animSlots[slot] = frames[step];
				
				lastTime = g.now;
			}
		}
		else
		{
			if (g.now - lastTime >= 200) {
				step = (byte)((step + 1) % frames.length);
				g.animSlots[slot] = frames[step];
				lastTime = g.now;
			}
		}
	}
}
