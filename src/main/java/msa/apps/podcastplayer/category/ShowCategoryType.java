/*
 * Lists the category screens, each with an int code, and maps each screen to a play source type
 * and an asset file name. The favorite screen maps to UNKNOW and to a null file name.
 * getShowCategoryTypeFromValue turns a code back into a constant and defaults to CATEGORY_POD for
 * unknown codes.
 */
package msa.apps.podcastplayer.category;

public enum ShowCategoryType{
		CATEGORY_POD(0), 
		CATEGORY_FAVORITE(1),
		CATEGORY_RADIO(2),
		CATEGORY_NEWS(3);
		
		 private int value;
		 
		 private ShowCategoryType(int value){
		  this.value = value;
		 }
		 
		 public int getValue(){
		  return value;
		 }
		 
		 //translating an Integer to an enum
		 public static ShowCategoryType getShowCategoryTypeFromValue(int value){
			 ShowCategoryType showCategoryType = CATEGORY_POD;
		  switch(value){
		  case 0:
			  showCategoryType = CATEGORY_POD;
		   break;
		  case 1:
			  showCategoryType = CATEGORY_FAVORITE;
		   break;
		  case 2:
			  showCategoryType = CATEGORY_RADIO;
		   break;
		  case 3:
			  showCategoryType = CATEGORY_NEWS;
		   break;
		  }
		  return showCategoryType;
		 }
		 
		 public PlaySourceType getPlaySourceType() {
			 PlaySourceType playSourceType = PlaySourceType.PODCAST;
			 // Switches on this constant's own code. These codes differ from PlaySourceType's, so
			 // CATEGORY_RADIO (2) gives RADIO (1).
			 switch(value){
			  case 0:
				  playSourceType = PlaySourceType.PODCAST;
			   break;
			  case 1:
				  playSourceType = PlaySourceType.UNKNOW;
			   break;
			  case 2:
				  playSourceType = PlaySourceType.RADIO;
			   break;
			  case 3:
				  playSourceType = PlaySourceType.NEWS;
			   break;
			  }
			  return playSourceType;				
		 }
		 
		 /**
		  * get play source file name
		  */
		 public String getPlaySourceFile() {
			 String sourceFile = "pod.xml";
			 switch(value){
			  case 0:
				  sourceFile = "pod.xml";
			   break;
			  case 1:
				  // Favorites have no asset file, so null is returned.
				  sourceFile = null;
			   break;
			  case 2:
				  sourceFile = "radio.xml";
			   break;
			  case 3:
				  sourceFile = "news.xml";
			   break;
			  }
			  return sourceFile;				
		 }
	}
