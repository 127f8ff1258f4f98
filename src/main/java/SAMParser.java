import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PGraphics;

public class SAMParser extends PApplet { //A program which parses directories full of .sam files and outputs files for use with a layer cake visualization
  
  final static int QNAME = 0; //fields in a SAM file
  final static int FLAG = 1;
  final static int RNAME = 2;
  final static int POS = 3;
  final static int MAPQ = 4;
  final static int CIGAR = 5;
  final static int RNEXT = 6;
  final static int PNEXT = 7;
  final static int TLEN = 8;
  final static int SEQ = 9;
  final static int QUAL = 10;
  
  final static int A = 0; //base pairs
  final static int T = 1;
  final static int C = 2;
  final static int G = 3;
  final static char[] bps = { 'A', 'T', 'C', 'G' };

  int[][] seq; //the current sequence being worked with
  String name; //the name of the current sequence
  boolean printed = false; //have we printed out what fields are present?
  int minrt = 999999; //the earliest aligned read site
  int maxrt = 0; //the latest aligned read site
  int rows = 0; //the number of unique sequences to observe 
  HashMap names = new HashMap(); //names to rows
  float[][][] variants; //for each reference sequence and base pair a bin, stores fraction of reads with each nucleotide
  double[][][] pvalues; //sum of Phred scores here get turned into pvalues
  int[][] coverage; //how many valid reads cover each position
  char[][] refgen; //reference genome
  boolean loaded = false;

  public void setup() {

    background(255);
    fill(0);
    stroke(0);
  }

  public void draw() {
    if ( !loaded ) {
      // SelectFolder returns at once and later calls parseSAMFolder by name. The flag keeps draw
      // from opening the dialog on every frame.
      selectFolder( "Select a folder of SAM files:", "parseSAMFolder");
      loaded = true;
    }
  }

  public boolean isHeaderLine( String header ) { //is this token one of the SAM header tags?
    if ( header.equals("@HD") || header.equals("@SQ") || header.equals("@RG") || header.equals("@PG")  )
      return true;
    else
      return false;
  }

  public void readSAMLine( String[] line ) { //parse a sam line, mostly for debugging & overview
    if (!printed) {
      println( line.length + " fields present in this line:");
      for ( String bit:line )
        println( bit );
      printed = true;
    }
  }

  public int checkRowsSAM( String filename, int curdex ) { //finds all of the unique sequences in a file and adds them to hashmap
    println( "Checking " + filename + " for individual sequences" );
    BufferedReader reader = createReader( filename  );
    String aline = "";
    int index = curdex;
    // Starting from an empty string lets the loop run until readLine returns null. An IOException
    // is printed and the loop carries on.
    while ( aline != null ) {
      try {
        aline = reader.readLine();
        if (aline != null) {
          String[] tokens = splitTokens( aline, "\t");
          if (tokens != null && tokens.length > 0) {
            if (!isHeaderLine( tokens[0] )) {
              readSAMLine( tokens );
              // Rows are unique per file and reference pair, so the same reference in two files
              // gets two rows.
              if (!names.containsKey(filename + "_" + tokens[RNAME] ) ) {
                println( "Found sequence " + tokens[RNAME] );
                names.put( filename + "_" + tokens[RNAME], index );
                index++;
              }

              // Minrt and maxrt are never reset, so they span every file in the folder.
              if (parseInt( tokens[POS] ) < minrt)
                minrt = parseInt( tokens[POS] );
              if (parseInt( tokens[POS] ) + tokens[SEQ].length() > maxrt)
                maxrt = parseInt( tokens[POS] ) + tokens[SEQ].length();
            }
          }
        }
        else
          reader.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    println( "Finished checking " + filename + ", found " + (index-curdex) + " sequences");
    return index;
  }

  public void parseSAMFolder( File folder ) { //for each file in a directory, adds it to the total dataset and outputs a layer cake input file
    if ( folder != null ) {
      ArrayList<String> samFiles = new ArrayList<String>();
      rows = 0;

      if ( folder != null ) {
        File[] fileList = folder.listFiles();
        for ( File f: fileList ) { //get all the individual files to parse...
          // The extension is everything after the last dot, and only an exact lowercase "sam" is
          // accepted.
          String ext = f.getPath().substring(f.getPath().lastIndexOf('.') + 1);
          if (ext.equals("sam"))
            samFiles.add( f.getPath() );
        }
      }


      // This is the width of one file's segment in the 350-pixel progress bar.
      float dx = 350/((float)samFiles.size());

      text("Found " + samFiles.size() + " SAM files:", 5, 10);     

      text("Pre-Processing:", 5, 20);
      fill(255);
      stroke(0);
      rect( 25, 40, 350, 20 );
      float x = 25;
      for ( String aFile:samFiles ) { 
        rows = checkRowsSAM( aFile, rows );
        noStroke(); 
        fill(0, 0, 255);
        rect( x, 40, dx, 20 );
        x += dx;
      } //do first pass over the files to get row size
      if ( rows == 0 ) { //no alignment lines in any file, so there is nothing to bin
        println( "No reads found in " + folder );
        exit();
        return;
      }

      // Maxrt is POS plus read length, one past the last base. For a single read at POS 100 with
      // 50 bases, cols is 50 and the columns are 0 to 49.
      int cols = maxrt-minrt;
      println("Making " + cols + " bins");  
      variants = new float[rows][cols][4]; //rows of seqs by cols of bps bins, each bin for each different nucleotide
      pvalues = new double[rows][cols][4]; //rows of seqs by cols of bps bins, each bin for each different nucleotide
      // Refgen has one extra row, and row i of the other matrices maps to refgen row i+1. Row 0 is
      // never filled.
      refgen = new char[rows+1][cols];
      coverage = new int[rows][cols];
      for ( int i = 0; i < variants.length; i++ ) {
        for ( int j = 0; j < variants[i].length; j++ ) {
          variants[i][j] = new float[]{ 0, 0, 0, 0 };
          pvalues[i][j] = new double[]{ 0, 0, 0, 0 };
          coverage[i][j] = 0;
        }
      }

      println("Loading data");  
      fill(0);
      text("Loading:", 5, 30);

      fill(255);
      stroke(0);
      rect( 25, 65, 350, 20 );

      int numDone = 0;
      for ( String aFile:samFiles ) { 
        loadOneSAM( aFile );
        noStroke(); 
        fill(0, 0, 255);            
        rect( 25 + dx*numDone, 65, dx, 20 );
        numDone++;
      }
      float curmax = 0;
      char curref = 'N';
      for ( int i = 0; i < rows; i++ ) { //for each position in the matrix
        for ( int j = 0; j < variants[i].length; j++ ) {
          sum( variants[i][j] );
          curref = 'N';
          curmax = 0;
          for ( int k = 0; k < variants[i][j].length; k++ ) {
            // The strict comparison keeps the earlier base in A, T, C, G order on a tie. A bin
            // with no counted bases keeps 'N'.
            if ( variants[i][j][k] > curmax ) {
              curmax = variants[i][j][k];
              curref = bps[k]; //give it out current guess as to the reference nucleotide
            }
            // Pvalues are averaged here while variants still hold raw counts, so this must stay
            // ahead of the division on the next line. The result is the mean error probability of
            // the reads that called base k.
            if ( variants[i][j][k] > 0 )
              pvalues[i][j][k] = pvalues[i][j][k] / variants[i][j][k];
            // Coverage also counts bases outside A, T, C and G, so the four fractions can sum to
            // less than 1.
            variants[i][j][k] = variants[i][j][k] / coverage[i][j];
          }//for k base pairs per bp
          refgen[i+1][j] = curref;
        }//for j bins per row
      }//for i rows in matrix
      fill(0);
      text("Writing...", 5, 95);

      println( "Writing out file" );

      int numBins = 0;
      for ( int i = 0; i < coverage.length; i++ ) {
        for ( int j = 0; j < coverage[i].length; j++ ) {
          if ( coverage[i][j] > 0 )
            numBins++;
        }
      }

      println("Should have " + numBins + " non empty bins" );

      makeCSV( folder );
      prepMatrix( samFiles.get( 0 ) ); //co-occurrence matrix of the first file
      // The sketch does a single pass per run and quits once the CSV is written.
      exit();
    }//if a folder was selected
    else {
      exit();
    }
  }//parseSAMFolder

  public String[] toMetaNames() { //gets all the sequence names and the filenames they're coming from...

    Object[] keys = names.keySet().toArray();
    String[] fileNames = new String[keys.length];
    String[] seqNames = new String[keys.length];
    int index;
    String fullName;
    int delimiter;
    String output[] = new String[keys.length];

    for ( int i=0; i < output.length; i++ ) { //inside each file, but not overlapped with other files
      index = (Integer)names.get( keys[i] );
      fullName = (String)keys[i];
      // Every key has the form "<path>.sam_<name>". Placing each name by its stored index keeps
      // output[i] aligned with matrix row i.
      delimiter = fullName.indexOf(".sam_");

      fileNames[index] = fullName.substring(0, delimiter);
      seqNames[index] = fullName.substring(delimiter+5);
    } 

    //see if there are any sequence names we need to append file names to to disambiguate whose reference sequence we're dealing with...
    for (int i =0; i < output.length; i++ ) {
      // A sequence name that appears in more than one file is replaced by the file name without
      // directory or ".sam". For example, "/d/s1.sam_chr1" becomes "s1" when chr1 is also present
      // in another file.
      if (numFound( seqNames, seqNames[i] ) > 1 ) { //we need to extract the last part of fileNames[i]
        if ( fileNames[i].lastIndexOf("/") != -1 )
          output[i] = fileNames[i].substring( fileNames[i].lastIndexOf("/")+1 );
        else if ( fileNames[i].lastIndexOf("\\") != -1 )
          output[i] = fileNames[i].substring( fileNames[i].lastIndexOf("\\")+1 );
        else
          output[i] = fileNames[i];
      } 
      else
        output[i] = seqNames[i];
    }


    return output;
  }

  public int numFound( String[] source, String target ) { //what is the occurrnce of target in source?


    int found = 0;

    for ( String aString:source ) {
      if ( aString.equals( target ) )
        found++;
    }

    return found;
  }

  public void makeCSV(File folder) {

    String[] metadata = toMetaNames();

   println( "Making file with " + metadata.length + " sequences, maximum of " + variants[0].length + " bps per sequence" );
   // The output overwrites LayerCakeInput.csv inside the chosen folder.
   PrintWriter file = createWriter( folder.getAbsolutePath()+"/LayerCakeInput.csv" );

    file.println("Sequence Name,Reference Nucleotide(s),Variant Nucleotide(s),Nucleotide,Coverage,Variant Frequency,Variant P-Value (approximate)" );

    for ( int i = 0; i < variants.length; i++ ) { //for each row (sequence)
      for ( int j=0; j < variants[i].length; j++ ) { //for each nucleotide in the sequence
        if ( coverage[i][j] > 0 ) { //write it out only if there is valid coverage
          for ( int k=0; k < variants[i][j].length; k++ ) {
            // Adding minrt turns the column back into a SAM POS coordinate.
            file.println( metadata[i] + "," + refgen[i+1][j] + "," + bps[k] + "," + (j+minrt) + "," + coverage[i][j] + "," + floatToPercent( variants[i][j][k]  ) + "," + pvalues[i][j][k]  );
          }//each base in the base pairs
        }//coverage > 0
      }//each bin in the sequence
    }//each sequence

    file.flush();
    file.close();

    println( "Done Writing" );
  }

  /**
   * For example, 0.12345 becomes 1234.5, rounds to 1235, and is written as "12.35%".
   */
  public String floatToPercent(float num) { //converts a float in [0,1] to a percentage string, and then discards beyond percent decimal
    return str( round( num * 10000.0f )/100.0f ) + "%";
  }

  public float sum( float[] anArray ) {
    float val = 0;
    for ( float aVal : anArray )
      val += aVal;
    return val;
  }

  public float sum( int[] anArray ) {
    float val = 0;
    for ( int aVal : anArray )
      val += aVal;
    return val;
  }

  public boolean loadOneSAM( String filename ) {
    int index = 0;
    int c = 0; //the current column
    int extent = 0; //how far did we read?
    int bp_i = 0; //whihc base pair are we looking at?
    BufferedReader reader = createReader( filename  );
    String aline = "";
    int numBins = 0;
    while ( aline != null ) {
      try {
        aline = reader.readLine();
        if (aline != null) {
          String[] tokens = splitTokens( aline, "\t");
          if (tokens != null && tokens.length > 0) {
            if (!isHeaderLine( tokens[0] )) {
              // The key must match one stored by checkRowsSAM for this same filename, so the first
              // pass has to run before this one. A missing key makes the Integer unboxing throw.
              index = (Integer)names.get( filename + "_" + tokens[RNAME] );
              // The column is relative to the earliest POS seen across all files, e.g. minrt 100
              // and POS 105 give column 5.
              c = parseInt( tokens[POS] ) - minrt;
              extent = tokens[SEQ].length();
              // Reads lying wholly before column 0 are skipped. Reads that only partly overlap are
              // clipped base by base below.
              if ( c + extent >= 0 ) { //start at the first re-indexed position 
                char[] reads = tokens[SEQ].toCharArray();
                for (int i = 0; i < reads.length; i++) {
                  // True only when column c+i lies in [0, cols).
                  boolean inBounds = c+i >= 0 && c+i < variants[index].length;

                  if (inBounds) {
                    bp_i = bpToIndex( reads[i] );
                    // Coverage counts only bases that have a quality character that is not '*'. A
                    // base outside A, T, C and G still adds coverage but no variant count.
                    if ( i < tokens[QUAL].length() && tokens[QUAL].charAt(i) != '*') { //if this is a valid QUAL char
                      coverage[index][c+i]++;
                      // Processing's parseInt on a char gives its character code, and subtracting
                      // 33 gives the Phred score. For example, 'I' (73) becomes 40.
                      double phred = parseInt( tokens[QUAL].charAt(i) ) - 33.0;
                      if ( bp_i >= 0 ) {
                        // The Phred score becomes an error probability, e.g. 40 gives 10^-4. It is
                        // summed here and divided by the read count later.
                        pvalues[index][c+i][bp_i] += Math.pow( 10.0, phred/(-10.0) );
                        variants[index][c+i][bp_i]++;
                      }//if index >= 0
                      else
                        System.err.print(reads[i]);

                      numBins++;
                    }//only count valid phred scores

                  }//if within a valid range
                }//for each base pair in the sequence

              }//if extent is valid
            }//if within a valid sequence
          }//if there are tokens
        }//if not end of file
        else
          reader.close();
      }//try
      catch (IOException e) {
        e.printStackTrace();
      }
    }//end of file
    println("Successfully loaded " + filename + " with " + numBins + " reads" );
    return true;
  }

  public int bpToIndex( char bp ) { //convert a bp to an index in [0,3]
    int index = -1;
    switch( bp ) {
    case 'A':
    case 'a':
      index = A;
      break;
    case 'T':
    case 't':
      index = T;
      break;
    case 'C':
    case 'c':
      index = C;
      break;
    case 'G':
    case 'g':
      index = G;
      break;
    }
    return index;
  }

  public void prepMatrix( String filename ) { //changes sample in coverage to a matrix showing variants that occur together...
    //first, load up the original....
    System.err.println("Prepping Matrix");
    // The matrix is square over every column of the combined range.
    float[][] cooccurance = new float[maxrt-minrt][maxrt-minrt];
    float[][] coverages = new float[maxrt-minrt][maxrt-minrt];
    for ( int i = 0; i < cooccurance.length; i++ ) {
      for ( int j = 0; j < cooccurance[i].length; j++ ) {
        cooccurance[i][j] = 0; //clear the counts...
        coverages[i][j] = 0;
      }
    }

    int index = 0;
    int c = 0; //the current column
    int extent = 0; //how far did we read?
    BufferedReader reader = createReader( filename  );
    String aline = "";
    while ( aline != null ) {
      try {
        aline = reader.readLine();
        if (aline != null) {
          String[] tokens = splitTokens( aline, "\t");
          if (tokens != null && tokens.length > 0) {
            if (!isHeaderLine( tokens[0] )) {
              index = (Integer)names.get( filename + "_" + tokens[RNAME] );
              c = parseInt( tokens[POS] ) - minrt;
              extent = tokens[SEQ].length();
              if ( c + extent >= 0 ) { //start at the first re-indexed position 
                char[] reads = tokens[SEQ].toCharArray();
                boolean[] isVariant = new boolean[reads.length];

                for ( int i = 0; i < isVariant.length; i++ )
                  isVariant[i] = false;

                for (int i = 0; i < reads.length; i++) { //for each aligned base in a read
                  boolean inBounds = c+i >= 0 && c+i < variants[index].length;
                  if (inBounds) { // if this position within a valid range....
                    // The read base, in upper case, is compared with the majority guess in refgen, not
                    // with a real reference sequence.
                    isVariant[i] = refgen[index+1][c+i] != Character.toUpperCase( reads[i] ) && i < tokens[QUAL].length() && tokens[QUAL].charAt(i) != '*'; //does this countain a point mutation at this positionn?    
                  }//if within a valid range
                }//for each base pair in the sequence

                for (int i = 0; i < reads.length; i++) { //for each aligned base in a read
                  boolean inBounds = c+i >= 0 && c+i < variants[index].length;
                  if ( isVariant[i] && inBounds && tokens[QUAL].charAt(i) != '*') { //if this position is a valid point mutation and this is a valid phred score
                    for (int j = 0; j < reads.length; j++ ) { 
                      // Pairs include the base with itself, so the diagonal counts each variant
                      // once.
                      if ( isVariant[j] )//is it an allele found with this one?
                        cooccurance[c+i][c+j]++;
                    }
                  }//if position is a point mutation
                }//for each base pair in the sequence
              }//if extent is valid
            }//if within a valid sequence
          }//if there are tokens
        }//if not end of file
        else
          reader.close();
      }//try
      catch (IOException e) {
        e.printStackTrace();
      }
    }//end of file

    System.err.println("Drawing Matrix");
    PGraphics matrix = createGraphics( cooccurance.length, cooccurance.length );
    matrix.beginDraw();
    matrix.noStroke();
    for ( int i = 0; i < cooccurance.length; i++ ) {
      for ( int j = 0; j < cooccurance[i].length; j++ ) {

        float divisor = 1;
        // The divisor is the number of covering reads that disagree with the reference guess. For
        // example, coverage 20 with a reference fraction of 0.75 gives 5. Only row 0 supplies it.
        if ( bpToIndex( refgen[1][i] ) >= 0 )
          divisor = (1.0f-variants[0][i][bpToIndex( refgen[1][i] )])*coverage[0][i];
        else
          divisor = coverage[0][i];

        // Zero divisors leave the raw count in place.
        if ( divisor > 0 )
          cooccurance[i][j] /= divisor; 

        matrix.fill(255*cooccurance[i][j], 0, 0);
        matrix.rect( j, i, 1, 1 );
      }
    }
    matrix.endDraw();

    matrix.save(dataPath("CoOccuranceMatrix.png"));


    System.err.println("Printing out matrix");
    PrintWriter file = createWriter( dataPath("CoOccurranceMatrix.csv") );
    for (int i = 0; i < cooccurance.length; i++) {
      for (int j = 0; j < cooccurance[i].length-1; j++) {
        file.print( cooccurance[i][j] + "," );
      } 
      file.print( cooccurance[i][cooccurance[i].length-1]+"" );
      file.println("");
    }

    file.flush();
    file.close();
    System.err.println("Done");
  }



  /**
   * Size has to be set in settings when the sketch runs outside the Processing editor.
   */
  public void settings() {
  size(400, 100);
  }

    static public void main(String[] passedArgs) {
    // PApplet.main needs the sketch class name as its first argument, followed by any passed
    // arguments.
    String[] appletArgs = new String[] { "SAMParser" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }  

}
