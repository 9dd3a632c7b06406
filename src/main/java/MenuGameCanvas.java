/*
 * A full-screen game canvas that runs its own frame-loop thread and drives a numbered state
 * machine: two timed splash screens, a main menu, a second menu (state 12), an option editor
 * (state 19) and paged scrolling text (state 20). start attaches the canvas and launches run. Each
 * frame, run passes buffered key events to updateState under the canvas lock, calls tickState, and
 * requests a repaint when dirty is set. paint calls paintState and then draws the soft key labels.
 * setState moves between states, tile graphics come from the packaged resources d.x and r.x, and
 * option choices persist in a record store with an in-memory fallback.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable so that run can serve as the frame-loop thread; every key field holds -1 when no key is
 * pending.
 */
public class MenuGameCanvas extends FullCanvas implements Runnable{
	/**
	 * Milliseconds each loop pass sleeps, so 100 gives at most about ten frames per second.
	 */
	public int frameDelay=100;
	private MIDlet midlet;
	private boolean running=false;
	private boolean paused;
	/**
	 * True while paint runs; run uses it to hold off the next frame for a short time.
	 */
	private boolean painting;
	public int width;
	public int height;
	/**
	 * Set whenever the screen must change; run clears it and calls repaint at most once per frame.
	 */
	public boolean dirty;
	public Font font;
	public int fontHeight;
	static {
		String[] soundLabels={"\u58f0\u97f3\uff1a\u5f00","\u58f0\u97f3\uff1a\u5173"};
	}
	/**
	 * Indices into tileGroups for the scroll arrows and soft key labels; -1 means that tile is
	 * never drawn.
	 */
	public int arrowTile;
	public int softKeyTile;
	/**
	 * Canvas key ids from toGameKey. pressedKey and releasedKey are one-shot events cleared after
	 * updateState; heldKey stays set until the matching release.
	 */
	public int heldKey;
	public int pressedKey;
	public int releasedKey;
	/**
	 * Set after a key has stayed down for one frame with no new event. From then on, updateState
	 * is called every frame while the key is held, with pressedKey at -1.
	 */
	private boolean keyLatched;
	private int leftSoftKey;
	private int rightSoftKey;
	/**
	 * The first call sets up the canvas and starts the loop thread; later calls only resume. A
	 * RuntimeException during setup is swallowed, so the thread may never start.
	 */
	final public void start(MIDlet midlet) {
		try{
			if(!running) {
				this.midlet=midlet;
				initCanvas();
				Display.getDisplay(midlet).setCurrent(this);
				running=true;
				paused=false;
				painting=false;
				new Thread(this).start();
			} else {
				resume();
				return;
			}
		} catch(RuntimeException e) {
			return;
		}
	}
	final public void pause() {
		paused=true;
	}
	/**
	 * Pending keys are dropped so that a key pressed while hidden is not acted on, and dirty
	 * forces a full redraw.
	 */
	private void resume() {
		dirty=true;
		heldKey=-1;
		pressedKey=-1;
		releasedKey=-1;
		keyLatched=false;
		paused=false;
		painting=false;
	}
	/**
	 * The loop ends at its next check, and run then calls notifyDestroyed, so stopping also exits
	 * the MIDlet.
	 */
	final public void stop() {
		running=false;
	}
	/**
	 * MIDP calls hideNotify when another screen or system dialog covers the canvas; the loop keeps
	 * sleeping but does no work.
	 */
	final public void hideNotify() {
		pause();
	}
	final public void showNotify() {
		resume();
	}
	/**
	 * Reads the screen size once. setState(0) comes last because enterState and later states rely
	 * on the font and size set above.
	 */
	public void initCanvas() {
		width=getWidth();
		height=getHeight();
		dirty=true;
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fontHeight=font.getHeight();
		arrowTile=-1;
		softKeyTile=-1;
		heldKey=-1;
		pressedKey=-1;
		releasedKey=-1;
		keyLatched=false;
		leftSoftKey=-1;
		rightSoftKey=-1;
		setState(0);
	}
	final public void run(){
		int paintWait=0;
		while(running) {
			try {
				if(paused) {
					Thread.sleep(frameDelay);
				} else {
					// paintWait counts 1 to 4 while paint is busy, so the loop waits at most four
					// extra frames and then runs even if painting is still set.
					if(painting&&paintWait<=3) {
						paintWait++;
						Thread.sleep(frameDelay);
					} else {
						paintWait=0;
						frameCount++;
						if(heldKey==-1)
							keyLatched=false;
						// updateState runs on a new press or release, or on every frame once a
						// held key is latched. The first quiet frame of a held key only sets the
						// latch, which gives a one-frame pause before repeats.
						if(keyLatched&&heldKey!=-1||pressedKey!=-1||releasedKey!=-1) {
							// A key that comes while updateState runs waits for the lock, so the
							// reset cannot drop it.
							synchronized(this) {
								updateState();
								pressedKey=releasedKey=-1;
							}
						} else if(heldKey!=-1)
							keyLatched=true;
						// tickState runs every frame whether or not keys arrived; timed
						// transitions between states happen here.
						tickState();
						if(dirty) {
							dirty=false;
							repaint();
						}
						Thread.sleep(frameDelay);
					}
				}
			} catch(InterruptedException ie){} catch(RuntimeException re) {}
		}
		// Reached only after stop has cleared running.
		midlet.notifyDestroyed();
	}
	final public void paint(Graphics g) {
		try{
			painting=true;
			g.setClip(0,0,width,height);
			g.setFont(font);
			paintState(g);
			if(softKeyTile!=-1) {
				int left=leftSoftKey;
				int right=rightSoftKey;
				// The clip is reset because paintState may have narrowed it; a soft key value of -1
				// hides that label.
				g.setClip(0,0,width,height);
				if(left!=-1)
					drawTileGroup(g,softKeyTile,left*2,0,0,height);
				if(right!=-1)
					drawTileGroup(g,softKeyTile,right*2+1,0,width,height);
			}
		} catch(RuntimeException re) {
		} finally{
			painting=false;
		}
	}
	/**
	 * Synchronized with the updateState block in run. A key that maps to 0 is recorded only when
	 * no press is pending, so it never overwrites a real key that has not yet been handled.
	 */
	final public synchronized void keyPressed(int gameKey) {
		try {
			gameKey=toGameKey(gameKey);
			if(pressedKey==-1||gameKey!=0){
				heldKey=gameKey;
				pressedKey=gameKey;
			}
		} catch(RuntimeException re) {
		}
	}
	/**
	 * heldKey is cleared only when the released key matches it, so releasing a second key leaves
	 * the first one held.
	 */
	final public synchronized void keyReleased(int gameKey) {
		try {
			gameKey=toGameKey(gameKey);
			if(releasedKey==-1||gameKey!=0){
				if(heldKey==gameKey)
					heldKey=-1;
				releasedKey=gameKey;
			}
		} catch(RuntimeException re) {
		}
	}
	// maps a device key code to the canvas' own key ids (digits become 10..19)
	private int toGameKey(int keyCode) {
		if(keyCode==-6 || Math.abs(keyCode)==-6) { 
			//soft key 1 
			return 1;
		} else  if(keyCode==-7 || Math.abs(keyCode)==-7) { 
			//soft key 2 
			return 2;
		} else switch(getGameAction(keyCode)) {
			case Canvas.UP:return 3;
			case Canvas.LEFT:return 5;
			case Canvas.RIGHT:return 6;
			case Canvas.DOWN:return 4;
			case Canvas.FIRE:return 7;
			default:switch(keyCode){
					case Canvas.KEY_POUND:return 9;
					case Canvas.KEY_STAR:return 8;
					default:switch(keyCode){
							// For example, '5' gives 10+5 = 15.
							case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':return 10+(keyCode-'0');
 default:return 0;}}
		}
	}
	/**
	 * -1 hides that side's label; nothing is drawn at all unless softKeyTile is set.
	 */
	final public void setSoftKeys(int left,int right) {
		leftSoftKey=left;
		rightSoftKey=right;
	}
	/**
	 * state drives update and tick. activeState matches it only after enterState has finished and
	 * is -1 during a switch, so paintState draws nothing for a half-built state.
	 */
	public int state;
	private int activeState;
	final public void setState(int state) {
		activeState=-1;
		// Frees the previous state's data before enterState allocates the next state's.
		System.gc();
		this.state=state;
		enterState();
		activeState=state;
		dirty=true;
	}
	/**
	 * Called once per transition by setState; states not listed here, such as 99, need no setup.
	 */
	public void enterState(){
		switch(state){
			case 0:
				resetTick();
				return;
			case 1:
				loadStoredData();
				return;
			case 2:
				loadStoredData();
				return;
			case 10:
				resetTimer();
				return;
			case 11:
				loadMenu();
				return;
			case 12:
				loadMenu();
				return;
			case 19:
				buildOptionMenu();
				return;
			case 20:
				enterScrollText();
				return;
			case 60:
				enterIdle();
				return;
			default:return;
		}
	}
	public void updateState(){
		switch(state){
			case 1:
				holdForKey();
				return;
			case 2:
				holdForKey();
				return;
			case 10:
				holdOnKeyDown();
				return;
			case 11:
				handleMenuKey();
				return;
			case 12:
				handleMenuKey();
				return;
			case 19:
				handleOptionKey();
				return;
			case 20:
				handleScrollKey();
				return;
			default:return;
		}
	}
	/**
	 * State 0 ticks once: initRandom creates the generator and moves straight to state 1.
	 */
	public void tickState(){
		switch(state){
			case 0:
				initRandom();
				return;
			case 1:
				advanceAfterWait();
				return;
			case 2:
				advanceAfterWait();
				return;
			case 10:
				advanceOnTimer();
				return;
			case 11:
				return;
			case 12:
				return;
			case 19:
				return;
			case 20:
				return;
			case 60:
				tickIdle();
				return;
			case 99:
				tickIdle();
				return;
			default:return;
		}
	}
	/**
	 * Switches on activeState rather than state, so a state still in enterState is not painted.
	 */
	public void paintState(Graphics g){
		switch(activeState){
			case 0:
				clearFrame(g);
				return;
			case 1:
				clearBackground(g);
				return;
			case 2:
				clearBackground(g);
				return;
			case 10:
				clearToWhite(g);
				return;
			case 11:
				paintMenu(g);
				return;
			case 12:
				paintMenu(g);
				return;
			case 19:
				paintOptionMenu(g);
				return;
			case 20:
				paintScrollText(g);
				return;
			default:return;
		}
	}
	public int frameCount;
	private Random rng;
	/**
	 * Returns a value in 0..max-1, or 0 when max is zero or negative. rng exists only after state
	 * 0 has ticked once.
	 */
	final public int randomInt(int max){
		if(max<=0)
			return 0;
		return Math.abs(rng.nextInt())%max;
	}
	final public void seedRandom(long seed){
		rng.setSeed(seed);
	}
		
	private void resetTick(){
		frameCount=0;
	}
	/**
	 * Runs from tickState in state 0, so randomInt and seedRandom work from state 1 onward.
	 */
	private void initRandom(){
		rng=new Random();
		setState(1);
	}
	private void clearFrame(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0,0,width,height);
	}
	/**
	 * In state 1, records is built from createRecordTable plus one extra byte array that holds one
	 * selection byte per option, initially all 0. The saved copy is then read over it. For
	 * example, 3 options and 2 table records give 3 slots, with store record 3 holding the
	 * options.
	 */
	public void loadStoredData(){
		frameCount=0;
		switch(state){
			case 1:
					{
						int len=0;
						String[][] opts;
						// loadOptionValues returns null here, so len stays 0 and optionValues is
						// null. loadMenu then disables the third-from-last main menu entry.
						if((opts=loadOptionValues())!=null) {
							len=opts.length;
						}
						if(len==0) {
							optionValues=null;
						} else {
							optionValues=new String[len][];
							if(opts!=null) {
								for(int idx=0;idx<opts.length;idx++){
									optionValues[idx]=opts[idx];
								}
							}
						}
						int size=0;
						byte[][] tmp;
						if((tmp=createRecordTable())!=null)
							size=tmp.length;
						if(len>0)
							size++;
						records=new byte[size][];
						if(tmp!=null)
							for(int idx=0;idx<tmp.length;idx++)
								records[idx]=tmp[idx];
						if(len>0) {
							// The all-zero default selects each option's first value; readRecords
							// falls back to this array when no store exists yet.
							records[size-1]=new byte[len];
							for(int i=0;i<len;i++){
								records[size-1][i]=0;
							}
						}
						if(len>0)
						{
							byte[][] saved=new byte[1][];
							readRecords(saved,records.length-1);
							optionSelections=saved[0];
						}
					}
					return;
			case 2:
					// The tile tables must be loaded here, before any screen calls drawTileGroup.
					loadTileData();
				return;
			default:return;
		}
	}
	/**
	 * Any press jumps frameCount to 20 so that the next tick advances at once. Otherwise run adds
	 * one per frame, so the wait is about 20 frames, roughly two seconds at frameDelay 100.
	 */
	private void holdForKey(){
		if(pressedKey != -1){
			frameCount = 20;
		}
	}
	/**
	 * Together with advanceOnTimer this gives the startup chain 0, 1, 2, 10, 11.
	 */
	public void advanceAfterWait(){
		if(frameCount >= 20){
			switch(state){
			case 1:
				setState(2);
				break;
			case 2:
				setState(10);
				break;
			default:return;
			}
		}
	}
	/**
	 * White for state 1 and black for state 2; any other state fills with whatever color is
	 * current.
	 */
	public void clearBackground(Graphics g){
		switch(state){
			case 1:
				g.setColor(0xffffff);
				break;
			case 2:
				g.setColor(0x000000);
				break;
			default:break;
		}
		g.fillRect(0, 0, width, height);
	}
	public void resetTimer(){
		frameCount = 0;
	}
	public void holdOnKeyDown(){
		if(pressedKey != -1){
			frameCount = 20;
		}
	}
	public void advanceOnTimer(){
		if(frameCount >= 20){
			setState(11);
		}
	}
	public void clearToWhite(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
	}
	/**
	 * resetLayout must run before rows are measured. In state 11, three fixed entries are appended
	 * after any base items, and the first of them is enabled only when option values exist. State
	 * 11 shows only the left label; state 12 also shows the right one, which leads back to 11.
	 */
	public void loadMenu(){
		itemLabels=null;
		itemEnabled=null;
		resetLayout();
		if(itemLabels==null)
			itemLabels=new String[0];
		if(itemEnabled==null) {
			itemEnabled=new boolean[itemLabels.length];
			for(int i=0;i<itemEnabled.length;i++){
				itemEnabled[i]=true;
			}
		}
		if(state==11) {
			// With no base items len is 3, so indices 0, 1 and 2 are the three fixed entries.
			int len=itemLabels.length + 3;
			String[] tmpL=new String[len];
			boolean[] tmpE=new boolean[len];
			for(int i=0;i<len-3;i++) {
				tmpL[i]=itemLabels[i];
				tmpE[i]=itemEnabled[i];
			}
			tmpL[len-3]="\u9009\u9879";
			tmpL[len-2]="\u5e2e\u52a9";
			tmpL[len-1]="\u9000\u51fa";
			tmpE[len-3]=optionValues!=null;
			tmpE[len-2]=true;
			tmpE[len-1]=true;
			itemLabels=tmpL;
			itemEnabled=tmpE;
		}
		// Starting from -1, selectNext lands on the first enabled item; if none is enabled, the
		// index stays -1.
		selectedIndex=-1;
		selectNext();
		if(state==11)
			setSoftKeys(0,-1);
		else
			setSoftKeys(0,1);
	}
	/**
	 * Key 1 (left soft key) and key 7 (fire) activate the item, key 2 goes back only from state
	 * 12, and keys 3 and 4 move the selection. The option editor reuses the up and down handling.
	 */
	public void handleMenuKey(){
		switch(pressedKey){
			case 1:
			case 7:
				activateMenuItem();
				return;
			case 2:
				if(state==12)
					setState(11);
				return;
			case 3:
				selectPrevious();
				dirty=true;
				return;
			case 4:
				selectNext();
				dirty=true;
				return;
			default:return;
		}
	}
	/**
	 * Shows min(listHeight/rowHeight, enabled count) rows and splits the leftover height evenly
	 * into gaps. For example, height 208 with rowHeight 16 and 3 items gives space=(208-48)/4=40
	 * and rows at y=40, 96 and 152. top centers the selection and is clamped to 0..len-cnt.
	 */
	public void paintMenu(Graphics g){
		clearPanel(g);
		int len=0;
		for(int idx=0;idx<itemEnabled.length;idx++) {
			if(itemEnabled[idx])
				len++;
		}
		int cnt=listHeight / rowHeight;
		if(cnt > len)
			cnt=len;
		int space=(listHeight-rowHeight * cnt) / (cnt+1);
		int top=selectedIndex - (cnt-1) / 2;
		if(top < 0)
			top=0;
		if(top > len-cnt)
			top=len-cnt;
		int y=listY+space;
		int enabledIdx=0;
		for(int idx=0;idx<itemEnabled.length;idx++) {
			if(itemEnabled[idx]){
				if(enabledIdx >= top) {
					paintMenuItem(g,idx,listX,y);
					// In the option editor, the selected row also gets arrow groups 2 and 3 at its
					// left and right edges, because left and right change its value.
					if(state==19&&idx==selectedIndex&&arrowTile>=0) {
						int mid=y+rowHeight / 2;
						drawTileGroup(g,arrowTile,2,frameCount,listX,mid);
						drawTileGroup(g,arrowTile,3,frameCount,listX+listWidth,mid);
					}
					y+=rowHeight+space;
				}
				enabledIdx++;
				if(enabledIdx >= top + cnt)
					break;
			}
		}
		// Arrow groups 0 and 1 show that more rows lie above or below the visible window.
		if(arrowTile>=0) {
			if(top > 0)
				drawTileGroup(g,arrowTile,0,frameCount,listX+listWidth/2,listY);
			if(top < len - cnt)
				drawTileGroup(g,arrowTile,1,frameCount,listX+listWidth/2,listY+listHeight);
		}
	}
	public void resetLayout(){
		listX=0;
		listY=0;
		listWidth=width;
		listHeight=height;
		rowHeight=fontHeight+2;
	}
	/**
	 * Entries are chosen by their distance from the end, so the fixed entries still work whatever
	 * the number of base items. With 3 items, index 2 stops the MIDlet, index 1 enters state 12
	 * and index 0 enters the option editor.
	 */
	public void activateMenuItem(){
		if(state==11){
			switch(itemLabels.length-selectedIndex){
				case 1:stop();break;
				case 2:setState(12);break;
				case 3:
					setState(19);
					break;
				default:break;
			}
		}
	}
	public void clearPanel(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
	}
	public void paintMenuItem(Graphics g,int idx,int x,int y){
		if(idx==selectedIndex) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0x000000);
		}
		g.drawString(itemLabels[idx],x,y,Graphics.TOP|Graphics.LEFT);
	}
	public int listX;
	public int listY;
	public int listWidth;
	public int listHeight;
	public int rowHeight;
	public int selectedIndex;
	public String[] itemLabels;
	public boolean[] itemEnabled;
	/**
	 * Skips disabled items; if none is enabled above, the selection stays put.
	 */
	private void selectPrevious(){
		int idx=selectedIndex-1;
		while(idx >= 0 && !itemEnabled[idx])
			idx--;
		if(idx >= 0)
			selectedIndex=idx;
	}
	private void selectNext(){
		int idx=selectedIndex+1;
		while(idx < itemEnabled.length && !itemEnabled[idx])
			idx++;
		if(idx < itemEnabled.length)
			selectedIndex=idx;
	}
	/**
	 * Each row shows the currently chosen value of option i. This needs optionValues and
	 * optionSelections, which exist only when the menu entry leading here is enabled.
	 */
	private void buildOptionMenu(){
		int len=optionValues.length;
		itemLabels=new String[len];
		itemEnabled=new boolean[len];
		for(int i=0;i<len;i++){
			itemLabels[i]=optionValues[i][optionSelections[i]];
			itemEnabled[i]=true;
		}
		selectedIndex=-1;
		selectNext();
		setSoftKeys(0,1);
	}
	/**
	 * Key 1 saves the selections to the last record slot and key 2 discards edits by re-reading
	 * the saved copy; both return to the main menu. Left and right cycle with wrap-around: with 3
	 * values, left from 0 gives 2 and right from 2 gives 0.
	 */
	private void handleOptionKey(){
		switch(pressedKey){
			case 1:
			case 2:
					{
						byte[][] tmp=new byte[1][];
						if(pressedKey==1) {
							tmp[0]=optionSelections;
							// The last slot of records maps to store record id records.length.
							writeRecords(tmp,records.length-1);
							if(optionSelections[optionValues.length-1]==0){
							}
						} else {
							readRecords(tmp,records.length-1);
							optionSelections=tmp[0];
						}
					}
					setState(11);
					break;
			case 3:
			case 4:
				handleMenuKey();
				return;
			case 5:
			case 6:
					int next=optionSelections[selectedIndex];
					if(pressedKey==5) {
						next--;
						if(next<0)
							next=optionValues[selectedIndex].length-1;
					} else {
						next++;
						if(next>optionValues[selectedIndex].length-1)
							next=0;
					}
					// Selections are stored as bytes, so an option can have at most 128 values.
					optionSelections[selectedIndex]=(byte)next;
					itemLabels[selectedIndex]=optionValues[selectedIndex][next];
					dirty=true;
					return;
			default:return;
		}
	}
	private void paintOptionMenu(Graphics g){
		paintMenu(g);
	}
	/**
	 * optionValues[i] lists the choices for option i, and optionSelections[i] is the chosen index.
	 */
	private String[][] optionValues;
	public byte[] optionSelections;
	private static String[][] loadOptionValues(){
		return null;
	}
	/**
	 * messages, nextState and backState must be set before entering state 20, because
	 * enterScrollText reads messages[0] at once.
	 */
	public String[] messages;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private int scrollOffset;
	private int textColor;
	private String[] wrappedLines;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int boxColor;
	public int messageIndex;
	public int nextState;
	public int backState;
	/**
	 * Uses the full-screen box in color 0 (black) and shows the first page.
	 */
	public void enterScrollText(){
		resetScrollBox();
		messageIndex=0;
		setScrollText(messages[messageIndex],boxX,boxY,boxWidth,boxHeight,boxColor);
	}
	private void handleScrollKey(){
		switch(pressedKey){
			case 1:
			case 7:
				messageIndex++;
				// After the last message the screen moves to nextState; key 2 goes to backState
				// at any time.
				if(messageIndex < messages.length){
					setScrollText(messages[messageIndex],boxX,boxY,boxWidth,boxHeight,boxColor);
					return;
				}
					setState(nextState);
					return;
			case 2:
				setState(backState);
				return;
			case 3:
				scrollUp();
				dirty=true;
				return;
			case 4:
				scrollDown();
				dirty=true;
				return;
			default:
				return;
		}
	}
	private void paintScrollText(Graphics g){
		clearPage(g);
		paintTextLines(g);
	}
	public void resetScrollBox(){
		boxX=0;
		boxY=0;
		boxWidth=width;
		boxHeight=height;
		boxColor=0;
	}
	public void clearPage(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
	}
	public void enterIdle(){
	}
	public void tickIdle(){
	}
	/**
	 * Shows the (u,v,w,h) region of img at (x,y) by clipping to that rectangle intersected with
	 * the current clip, then drawing the whole image shifted by (-u,-v). The caller's clip is
	 * restored afterwards. For example, with clip (0,0,176,208), x=-5 and w=20, the new clip
	 * starts at 0 with width 15.
	 */
	private static void drawClippedImage(Graphics g, Image img, int x, int y, int u, int v, int w, int h) {
		int leftClip = g.getClipX();
		int topClip = g.getClipY();
		int widthClip = g.getClipWidth();
		int heightClip = g.getClipHeight();

		if (
			x + w > leftClip && x < leftClip + widthClip &&
			y + h > topClip && y < topClip + heightClip
			) {
			int x2=x;
			int y2=y;
			if(x2<leftClip)
				x2=leftClip;
			if(y2<topClip)
				y2=topClip;
			int w2=x+w-x2;
			int h2=y+h-y2;
			if(x2+w2>leftClip+widthClip)
				w2=leftClip+widthClip-x2;
			if(y2+h2>topClip+heightClip)
				h2=topClip+heightClip-y2;
			g.setClip(x2, y2, w2, h2);
			g.drawImage(img,x - u, y - v,Graphics.TOP | Graphics.LEFT);
			g.setClip(leftClip, topClip, widthClip, heightClip);
		}
	}
	/**
	 * Draws digits from right to left, starting at x with the lowest digit and moving step pixels
	 * left each time; the digit value is the group index. For example, 305 with step 8 draws 5 at
	 * x, 0 at x-8 and 3 at x-16. Negative n draws nothing.
	 */
	final public void drawNumber(Graphics g, int tile, int n, int x, int y, int step)
	{
		if (n==0)
			drawTileGroup(g, tile, 0, 0, x, y);
		else
			while (n > 0){
				drawTileGroup(g, tile, n%10, 0, x, y);
				n /= 10;
				x-=step;
			}
	}
	/**
	 * tileGroups[tile][group] lists the sprite ids that form animation frames, tileSprites[sprite]
	 * lists (rect id, dx, dy) parts, and tileSourceRects[rect] holds (image id, u, v, w, h).
	 */
	private short[][][] tileGroups;
	private short[][][] tileSprites;
	private short[][] tileSourceRects;
	/**
	 * Image i is loaded from "/"+(10+i)+".png"; imageLoaded marks which images the current screens
	 * need.
	 */
	private Image[] images;
	private int[] imageDataOffsets;
	private boolean[] imageLoaded;
	/**
	 * Byte offsets, counted after r.x's leading int, of each layout, matrix and string list.
	 */
	private int[] layoutOffsets;
	private int[] matrixOffsets;
	private int[] stringOffsets;
	// reads the tile tables from d.x and the resource offset tables from r.x
	private void loadTileData(){
		// The stream is read big-endian per DataInputStream: a skipped int, then each level
		// prefixed by a short count. An IOException leaves the later tables null. The relative
		// resource names resolve against the MIDlet class's package.
		DataInputStream dis = null;
		try{
			dis=new DataInputStream(midlet.getClass().getResourceAsStream("d.x"));
			dis.readInt();
			short count = dis.readShort();
			tileGroups = new short[count][][];
			for(short i = 0; i < tileGroups.length; i++){
				count = dis.readShort();
				tileGroups[i] = new short[count][];
				for(short j = 0; j < tileGroups[i].length; j++){
					count = dis.readShort();
					tileGroups[i][j] = new short[count];
					for(short k = 0; k < tileGroups[i][j].length; k++){
						tileGroups[i][j][k] = dis.readShort();
					}
				}
			}
			count = dis.readShort();
			tileSprites = new short[count][][];
			for(short i = 0; i < tileSprites.length; i++){
				count = dis.readShort();
				tileSprites[i] = new short[count][3];
				for(short j = 0; j < tileSprites[i].length; j++){
					tileSprites[i][j][0] = dis.readShort();
					tileSprites[i][j][1] = dis.readShort();
					tileSprites[i][j][2] = dis.readShort();
				}
			}
			count = dis.readShort();
			tileSourceRects = new short[count][5];
			for(short i = 0; i < tileSourceRects.length; i++) {
				tileSourceRects[i][0] = dis.readShort();
				tileSourceRects[i][1] = dis.readShort();
				tileSourceRects[i][2] = dis.readShort();
				tileSourceRects[i][3] = dis.readShort();
				tileSourceRects[i][4] = dis.readShort();
			}
			dis.close();
			// Image offsets are read but not used by the image loader, which works from file
			// names.
			dis=new DataInputStream(midlet.getClass().getResourceAsStream("r.x"));
			dis.readInt();
			count = dis.readShort();
			images = new Image[count];
			imageDataOffsets = new int[count];
			imageLoaded = new boolean[count];
			for(short i = 0; i < images.length; i++){
				images[i] = null;
				imageDataOffsets[i] = dis.readInt();
				imageLoaded[i] = false;
			}
			count = dis.readShort();
			layoutOffsets = new int[count];
			for(short i = 0; i < layoutOffsets.length; i++){
				layoutOffsets[i] = dis.readInt();
			}
			count = dis.readShort();
			matrixOffsets = new int[count];
			for(short i = 0; i < matrixOffsets.length; i++){
				matrixOffsets[i] = dis.readInt();
			}
			count = dis.readShort();
			stringOffsets = new int[count];
			for(short i = 0; i < stringOffsets.length; i++){
				stringOffsets[i] = dis.readInt();
			}
		} catch(IOException ioe){
		} finally{
			try{
				if(dis != null)
					dis.close();
			} catch(Exception e){}
		}
	}
	/**
	 * Walks every frame of every group in the tile and flags the image behind each part.
	 */
	final public void markTilesUsed(int tile){
		for(int i = 0; i < tileGroups[tile].length; i++){
			for(int j = 0; j < tileGroups[tile][i].length; j++){
				short spriteId = tileGroups[tile][i][j];
				for(int k = 0; k < tileSprites[spriteId].length; k++){
					short imgId = tileSourceRects[tileSprites[spriteId][k][0]][0];
					imageLoaded[imgId] = true;
				}
			}
		}
	}
	/**
	 * Marks the arrow and soft key tiles, drops every unmarked image, and runs gc before loading
	 * marked images that are still null. Dropping first frees memory for the new loads. One
	 * IOException stops the remaining loads.
	 */
	final public void loadVisibleImages(){
		if(arrowTile != -1)
			markTilesUsed(arrowTile);
		if(softKeyTile != -1)
			markTilesUsed(softKeyTile);
		for(int i = 0; i < images.length; i++){
			if(!imageLoaded[i]) {
				images[i] = null;
			}
		}
		System.gc();
		try {
			for(int i = 0; i < images.length; i++){
				if(images[i] == null) {
					if(imageLoaded[i]) {
						images[i]=Image.createImage("/"+(10+i)+".png");
					}
				}
			}
		} catch(IOException ioe){
		}
	}
	/**
	 * Clear all marks before marking a new set; the next loadVisibleImages then releases
	 * everything left unmarked.
	 */
	final public void unmarkAllImages() {
		for(int i = 0; i < imageLoaded.length; i++){
			imageLoaded[i] = false;
		}
	}
	/**
	 * frame is taken modulo the group's sprite count, so passing frameCount animates the group.
	 * For example, 4 sprites and frameCount 10 pick index 2. Each part is drawn at its (dx,dy)
	 * offset from (x,y).
	 */
	final public void drawTileGroup(Graphics g, int index, int group, int frame, int x, int y){
		int len = tileGroups[index][group].length;
		int spriteId = tileGroups[index][group][frame % len];
		for(int i = 0; i < tileSprites[spriteId].length; i++){
			int rectId = tileSprites[spriteId][i][0];
			int dx = tileSprites[spriteId][i][1] + x;
			int dy = tileSprites[spriteId][i][2] + y;
			short imgId = tileSourceRects[rectId][0];
			short u = tileSourceRects[rectId][1];
			short v = tileSourceRects[rectId][2];
			short w = tileSourceRects[rectId][3];
			short h = tileSourceRects[rectId][4];
			drawClippedImage(g, images[imgId], dx, dy, u, v, w, h);
		}
	}
	/**
	 * Reopens r.x on each call and skips to the layout's offset. Returns len1 by len2 pairs, or
	 * null if reading fails before allocation.
	 */
	final public short[][][] readLayout(int id) {
		short[][][] res=null;
		DataInputStream dis = null;
		try{
			dis=new DataInputStream(midlet.getClass().getResourceAsStream("r.x"));
			dis.readInt();
			dis.skipBytes(layoutOffsets[id]);
			short len1 = dis.readShort();
			short len2 = dis.readShort();
			res = new short[len1][len2][2];
			for(int i = 0; i < len1; i++){
				for(int j = 0; j < len2; j++){
					res[i][j][0] = dis.readShort();
					res[i][j][1] = dis.readShort();
				}
			}
		} catch(IOException ioe){
		} finally{
			try{
				if(dis != null)
					dis.close();
			} catch(Exception e){}
		}
		return res;
	}
	/**
	 * Same access pattern as readLayout, but with one short per cell.
	 */
	final public short[][] readMatrix(int id) {
		short[][] res = null;
		DataInputStream dis = null;
		try{
			dis=new DataInputStream(midlet.getClass().getResourceAsStream("r.x"));
			dis.readInt();
			dis.skipBytes(matrixOffsets[id]);
			short len1 = dis.readShort();
			short len2 = dis.readShort();
			res = new short[len1][len2];
			for(int i = 0; i < len1; i++){
				for(int j = 0; j < len2; j++){
					res[i][j] = dis.readShort();
				}
			}
		} catch(IOException ioe){
		} finally{
			try{
				if(dis!=null)
					dis.close();
			} catch(Exception e){}
		}
		return res;
	}
	/**
	 * Each entry is read with readUTF, that is, a 2-byte length followed by modified UTF-8.
	 */
	final public String[] readStringList(int id) {
		String[] res = null;
		DataInputStream dis = null;
		try{
			dis=new DataInputStream(midlet.getClass().getResourceAsStream("r.x"));
			dis.readInt();
			dis.skipBytes(stringOffsets[id]);
			short len = dis.readShort();
			res = new String[len];
			for(int i = 0; i < len; i++){
				res[i] = dis.readUTF();
			}
		} catch(IOException ioe){
		} finally{
			try{
				if(dis != null)
					dis.close();
			} catch(Exception e){}
		}
		return res;
	}
	/**
	 * Wraps the text once here and resets scrolling to the first line.
	 */
	final public void setScrollText(String text, int x, int y, int w, int h, int color){
		textX = x;
		textY = y;
		textWidth = w;
		textHeight = h;
		scrollOffset = 0;
		textColor = color;
		wrappedLines = wrapText(text, w);
	}

	final public void scrollUp(){
		if(scrollOffset > 0)
			scrollOffset--;
	}

	/**
	 * The largest offset is the line count minus the lines that fit, but never below 0. For
	 * example, 20 lines with 14 visible allow offsets 0 to 6.
	 */
	final public void scrollDown(){
		if(scrollOffset < (((wrappedLines.length - (textHeight / fontHeight)) > 0)?(wrappedLines.length - (textHeight / fontHeight)):0))
			scrollOffset++;
	}

	/**
	 * The gap between lines is capped at 3 and the block is centered vertically. For example,
	 * textHeight 208, fontHeight 14 and 5 lines give space 3 and a first y of textY+63.
	 */
	final public void paintTextLines(Graphics g){
		int len = textHeight / fontHeight;
		if(len > wrappedLines.length)
			len = wrappedLines.length;
		int space = (textHeight - fontHeight * len) / len + 1;
		if(space > 3)
			space = 3;
		int res = ((wrappedLines.length - len) > 0)?(wrappedLines.length - len):0;
		if(res > scrollOffset)
			res = scrollOffset;
		g.setColor(textColor);
		int y = textY + (textHeight - fontHeight * len - space * (len + 1)) / 2 + space;
		for(int i = 0; i < len; i++){
			g.drawString(wrappedLines[res + i], textX, y, Graphics.TOP | Graphics.LEFT);
			y += fontHeight + space;
		}
		if(arrowTile>=0) {
			if(res>0)
				drawTileGroup(g,arrowTile,0,frameCount,textX+textWidth/2,textY);
			if(res<wrappedLines.length-len)
				drawTileGroup(g,arrowTile,1,frameCount,textX+textWidth/2,textY+textHeight);
		}
	}

	// splits text into lines that fit the width; '/' forces a line break
	private String[] wrapText(String text, int w){
		Vector vec = new Vector();
		int next = 0;
		while(next < text.length())
		{
			int res = next;
			// Leading spaces are skipped, along with a '/' directly after a space; nothing is
			// left once only they remain.
			while(res < text.length() && text.charAt(res) == ' ')
			{
				res++;
				if(res < text.length() && text.charAt(res) == '/')
					res++;
			}
			if(res == text.length())
				break;
			next = findLineEnd(text, res, w);
			vec.addElement(text.substring(res, next));
			// Consumes the forced-break '/' so that it is neither printed nor seen again as a
			// break.
			if(next < text.length() && text.charAt(next) == '/')
				next++;
		}
		String[] res = new String[vec.size()];
		for(int i = 0; i < vec.size(); i++){
			res[i] = (String)vec.elementAt(i);
		}
		return res;
	}

	/**
	 * Starts from a guess of w divided by one reference character's width plus 1, then grows the
	 * end until the substring reaches w and steps back one. An earlier '/' cuts the line there,
	 * and the end is clamped to the text length. For example, w=176 with width 12 starts at
	 * start+15.
	 */
	private int findLineEnd(String text, int start, int w){
		int result = start;
		int slash = text.indexOf('/', start);
		result += w / font.stringWidth("\u4e2d") + 1;
		while(result <= text.length() && font.substringWidth(text, start, result - start) < w) {
			result++;
		}
		result--;
		if(slash != -1 && slash < result)
			result = slash;
		else if(text.length() < result)
			result = text.length();
		return result;
	}

	/**
	 * cameraX and cameraY are the screen position of the world origin, so world points are drawn
	 * at camera plus world coordinate.
	 */
	public int cameraX;
	public int cameraY;
	private int camOriginX;
	private int camOriginY;
	private int camViewWidth;
	private int camViewHeight;
	private int camWorldWidth;
	private int camWorldHeight;

	/**
	 * A world smaller than the view on an axis is centered. For example, a 176-wide view with a
	 * 120-wide world gives cameraX=ox+28.
	 */
	final public void setCamera(int ox, int oy, int w, int h, int tw, int th){
		camOriginX = ox;
		camOriginY = oy;
		camViewWidth = w;
		camViewHeight = h;
		camWorldWidth = tw;
		camWorldHeight = th;
		cameraX = camOriginX;
		cameraY = camOriginY;
		if(camViewWidth > camWorldWidth)
			cameraX += (camViewWidth - camWorldWidth) / 2;
		if(camViewHeight > camWorldHeight)
			cameraY += (camViewHeight - camWorldHeight) / 2;
	}

	/**
	 * tx and ty are the world coordinates of the view's top-left corner, clamped to 0..world-view.
	 * For example, world 400 and view 176 give a maximum of 224, so tx 300 becomes 224 and cameraX
	 * becomes ox-224. Axes where the world fits are left unchanged.
	 */
	private void clampCamera(int tx, int ty){
		if(camViewWidth < camWorldWidth){
			int max = camWorldWidth - camViewWidth;
			if(tx > max)
				tx = max;
			if(tx < 0)
				tx = 0;
			cameraX = camOriginX - tx;
		}
		if(camViewHeight < camWorldHeight){
			int max = camWorldHeight - camViewHeight;
			if(ty > max)
				ty = max;
			if(ty < 0)
				ty = 0;
			cameraY = camOriginY - ty;
		}
	}

	/**
	 * Shifts the target by half the view so the point lands mid-view, subject to clamping.
	 */
	final public void centerCamera(int tx, int ty)
	{
		clampCamera(tx - camViewWidth / 2, ty - camViewHeight / 2);
	}

	/**
	 * When the world is smaller than the view, the view is first filled black so the margins
	 * around the centered world are black.
	 */
	final public void clipToCamera(Graphics g)
	{
		g.setClip(camOriginX, camOriginY, camViewWidth, camViewHeight);
		if(camViewWidth > camWorldWidth || camViewHeight > camWorldHeight)
		{
			g.setColor(0x000000);
			g.fillRect(camOriginX, camOriginY, camViewWidth, camViewHeight);
		}
	}
	/**
	 * In-memory copy of the record table. Slot i matches store record id i+1 and is used when no
	 * store exists.
	 */
	private byte[][] records;
	public byte[][] createRecordTable(){
		return null;
	}
	/**
	 * Reads store records start+1 onward, so start=2 reads record 3. If the store is missing, the
	 * in-memory slots are returned and a store is created from them so the ids line up for next
	 * time.
	 */
	final public void readRecords(byte[][] dst, int start){
		RecordStore rs = null;
		try{
			rs=RecordStore.openRecordStore("x", false);
			for(int i = 0; i < dst.length; i++) {
				dst[i] = rs.getRecord(start + (i + 1));
			}
		} catch(RecordStoreNotFoundException nf){
			for(int i = 0; i < dst.length; i++) {
				dst[i] = records[start + i];
			}
			createRecordStore();
		} catch(RecordStoreException e) {
		} finally{
			try{
				if(rs != null)
					rs.closeRecordStore();
			} catch(Exception e) {}
		}
	}
	/**
	 * Uses the same id mapping as readRecords. If the store is missing, the data goes into records
	 * first, so the newly created store already contains it.
	 */
	final public void writeRecords(byte[][] src, int start){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("x", false);
			for(int i = 0; i < src.length; i++) {
				rs.setRecord(start + (i + 1), src[i], 0, src[i].length);
			}
		} catch(RecordStoreNotFoundException nf){
			for(int i = 0; i < src.length; i++) {
				records[start + i] = src[i];
			}
			createRecordStore();
		} catch(RecordStoreException e) {
		} finally{
			try{
				if(rs != null)
					rs.closeRecordStore();
			} catch(Exception e) {}
		}
	}
	/**
	 * Called only after the store was not found, so it starts empty. addRecord then hands out ids
	 * from 1, giving records[i] the id i+1.
	 */
	private void createRecordStore(){
		RecordStore rs=null;
		try{
			rs=RecordStore.openRecordStore("x",
			true);
			for(int i=0;i<records.length; i++) {
				rs.addRecord(records[i], 0, records[i].length);
			}
		} catch(RecordStoreException e){
		} finally{
			try{
				if(rs != null)
					rs.closeRecordStore();
}catch(Exception e){}}}}
