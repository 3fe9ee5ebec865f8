/*
 * A FilenameFilter whose constructor fixes one of three matching modes: a name prefix plus suffix,
 * one value at a given token index, or two values at two token indexes where the first value may
 * itself span several tokens. Tokens are the pieces of the file name split on '_' and '.'. In the
 * two-value mode, accept also tracks each token's character offset so that isDelimiter can confirm
 * a multi-token value ends at a token boundary, and numTokens supplies how far the first value
 * pushes the second index.
 */
package evsalio;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

public class JobStatusFilenameFilter implements FilenameFilter {
	   private static final int START_AND_END          = 1;
	   private static final int VALUE_AT_POSITION      = 2;
	   private static final int VALUE_AT_POSITION_2      = 3;
	   
	   int type;
	   /**
	    * Only the start-and-end mode reads these in accept; the other constructors leave the
	    * defaults, which then show only in toString.
	    */
	   String start = "DS_LOG_";  //defaults
	   String end = ".XML";
	   int    position;
	   String value;
	   int    position1;  //two position type filter
	   String value1;
	   
	   public String toString() {
		   return "START:"+start+" END:"+end+" POS:"+position+" VAL:"+value;
	   }
	   
	   public JobStatusFilenameFilter(String start, String end) 
	   {
		   type = START_AND_END;
		   this.start = start;
		   this.end = end;
	   }
	   
	   public JobStatusFilenameFilter(int position, String value) 
	   {
		   type = VALUE_AT_POSITION;
		   this.position = position;
		   this.value = value;
	   }
	   
	   public JobStatusFilenameFilter(int position, String value, int position1, String value1) 
	   {
		   type = VALUE_AT_POSITION_2;
		   this.position = position;
		   this.value = value;
		   this.position1 = position1;
		   this.value1 = value1;
	   }
	
	   public boolean accept(File dir, String name) 
	   {
		  switch(type) {
		    case START_AND_END:
		       if ( name.startsWith(start) ) {
			       if ( name.endsWith(end) ) {
		               return true;
			       }
		       }
		       break;
		    case VALUE_AT_POSITION:
		      {
		      // The value must equal a single token, so a value containing '_' or '.' never
		      // matches here. Example: "JOB_42_DONE.XML" has tokens JOB, 42, DONE, XML, so
		      // position 1 with value "42" is accepted.
		      StringTokenizer  st = new StringTokenizer(name, "_.");
		      int tokenNumber = 0;
		      while(st.hasMoreTokens()) {
		    	 String nextTok = st.nextToken();
		    	 if ( ( tokenNumber == position ) && ( value.equals(nextTok) ) ) {
		    		 return true;
		    	 }  	 
		    	 tokenNumber++;
		      }
		      break;
		      }
		    case VALUE_AT_POSITION_2:
		      {
			  int numHits = 0;
		      StringTokenizer  st1 = new StringTokenizer(name, "_.");
		      int tokenNumber1 = 0;
		      // These are the extra tokens each value spans; position1 is counted as if the first
		      // value were one token, so it is shifted by numToks.
		      int numToks = numTokens(value);
		      int numToks1 = numTokens(value1);
		      String candidate = "";
		      String candidate1 = "";
		      int offset = 0;
		      //the first value may span several tokens, which shifts the second position
		      int adjustedPosition1 = position1+numToks;
		      // Example: name "DS_LOG_A_B_7.XML", position 2 value "A_B", position1 3 value1 "7".
		      // numToks is 1, so adjustedPosition1 is 4; token 2 starts at offset 7, where "A_B"
		      // matches and '_' follows, and token 4 starts at offset 11, where "7" matches and
		      // '.' follows, giving two hits.
		      while(st1.hasMoreTokens()) {
		    	 String nextTok = st1.nextToken();
		    	 if ( ( tokenNumber1 == position ) ) {
		    		 //the whole value must match at this offset and be followed by a delimiter
		    		 if (name.length() >= offset+value.length() ) {
				    	int start = offset;
				    	int end = start+value.length();
				        // The length check above keeps this substring in range, and the match is
				        // against the raw name rather than the token, which is what lets a value
				        // containing delimiters match.
				        candidate = name.substring(start, end);
		    			if ( value.equals(candidate) ) {
		    				// The end of the name counts as a delimiter too.
		    				if ( isDelimiter(name,start+value.length()) ) {
		    				  numHits++;
		    				}
		    			}
		    		 }	     
		    	 }  	 
		    	 if ( ( tokenNumber1 == adjustedPosition1 ) ) {
		    		 //the whole value must match at this offset and be followed by a delimiter
		    		 if (name.length() >= offset+value1.length() ) {
		    			int start = offset;
				    	int end = start+value1.length();
				        candidate1 = name.substring(start, end);
		    			if ( value1.equals(candidate1) ) {
		    				if ( isDelimiter(name,start+value1.length()) ) {
		    					numHits++;
		    				}
		    			}
		    		 }
		    	 }
		    	 // Offsets line up with the name only when each token is followed by exactly one
		    	 // delimiter and the name does not start with one.
		    	 offset = offset+1+nextTok.length(); //the offset of the next token
				 tokenNumber1++;
		      }
		      // Both values must match; a match at only one position is rejected.
		      if (numHits == 2) {
		          return true;
		      }
		      break;
		      }
		  }
		  return false;
	   }

	   /**
	    * The end of the string counts as a boundary; otherwise only '_' or '.' at that index does.
	    * A position past the end makes substring throw, which is logged, and false is returned.
	    */
	   private boolean isDelimiter(String inStr, int position)
	   {
		   try {
           if ( position == inStr.length() ) {
        	   return true;
           }
           String candidateDelimiter = inStr.substring(position, position+1);
           if ( ( candidateDelimiter.equals("_") ) ) {
        	    return true;
           }
           if ( ( candidateDelimiter.equals(".") ) ) {
        	   return true;
           }
           return false;
		  }catch(Exception e) {
			  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,"JobStatusFilenameFilter.isDelimiter string "+inStr+" position "+position);
			  return false;
		  }
	   }
	   
	   /*
	    * Number of tokens separated by periods and underscores, minus one.
	    */
	   private int numTokens(String inStr)
	   {
		  // An empty value has no tokens, so numTokens yields -1.
		  StringTokenizer stok = new StringTokenizer(inStr, "_.");
		  int countTokens = stok.countTokens();
		  return countTokens-1;
	   }

}
