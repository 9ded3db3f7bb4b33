/*
 * Lists the kinds of play source, each with an int code. getPlaySourceTypeFromValue maps a code
 * back to its constant and falls back to PODCAST for any code outside 0 to 3.
 */
package msa.apps.podcastplayer.category;

public enum PlaySourceType{
	PODCAST(0), 
	RADIO(1),
	NEWS(2),
	UNKNOW(3);
	
	 private int value;
	 
	 private PlaySourceType(int value){
	  this.value = value;
	 }
	 
	 public int getValue(){
	  return value;
	 }
	 
	 public static PlaySourceType getPlaySourceTypeFromValue(int value){
		 PlaySourceType playSourceType = PODCAST;
	  switch(value){
	  case 0:
		  playSourceType = PODCAST;
	   break;
	  case 1:
		  playSourceType = RADIO;
	   break;
	  case 2:
		  playSourceType = NEWS;
	   break;
	  case 3:
		  playSourceType = UNKNOW;
	   break;
	  }
	  return playSourceType;
	 }
}
