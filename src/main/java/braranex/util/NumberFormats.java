package braranex.util;

public class NumberFormats {

  /**
   * Used for validation of forms. Determines whether the String is not
   * null, parses as a float greater than -1 and is shorter than 7
   * characters.
   *
   * @param in to - check for validity to be a float object.
   * @return - a boolean to be whether or not is is a float.
   */
  public boolean isFloat(String in){
    boolean isFlt = false;
    if(in != null){
      try{
        // The length counts sign, point and digits: 123.45 passes and 1234.56 fails. -0.5 passes
        // because it is above -1.
        if(new Float(in).floatValue() > -1 && in.length() < 7){
      	  isFlt = true;
        }
      }catch(NumberFormatException e){
      }
    }
    return isFlt;
  }
  public boolean isFloat(String in, int maxLen){
    boolean isFlt = false;
    if(in != null){
      try{
        // maxLen is exclusive, so a string of exactly maxLen characters is rejected.
        if(new Float(in).floatValue() > -1 && in.length() < maxLen){
      	  isFlt = true;
        }
      }catch(NumberFormatException e){
      }
    }
    return isFlt;
  }
}
