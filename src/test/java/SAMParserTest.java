/*
 * Drives the real sketch end to end. Each test builds SAM input in a temporary folder. run then
 * starts the sketch with a temporary sketch path, finds its folder chooser by title, answers it on
 * the Swing thread and waits until the overridden exit fires. Only after that are the written CSV
 * and PNG files read, either from the chosen folder or from the data folder under sketchPath,
 * which run sets and the tests read afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class SAMParserTest { //runs the real sketch and answers its folder dialog

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class Sketch extends SAMParser { //only keeps System.exit from ending the test JVM
    /**
     * Counted down once by exitActual; run waits on it, so a sketch that never exits fails the
     * test after 60 seconds.
     */
    final CountDownLatch exited = new CountDownLatch( 1 );

    public void exitActual() {
      exited.countDown();
    }
  }

  File sketchPath; //where the sketch keeps its data folder

  void run( File folder ) throws Exception { //starts the sketch, picks folder in its dialog (null cancels) and waits for exit
    sketchPath = tmp.newFolder();
    Sketch sketch = new Sketch();
    // The sketch-path argument puts the sketch's data folder under a fresh temporary folder, so
    // each run writes to its own place.
    PApplet.runSketch( new String[] { "--sketch-path=" + sketchPath, "SAMParser" }, sketch );
    JFileChooser chooser = null;
    // The dialog opens on another thread, so this polls every 100 ms, up to 300 times (about 30
    // seconds); component 0 of the dialog's content pane is taken to be the chooser.
    for ( int i = 0; chooser == null && i < 300; i++ ) {
      Thread.sleep( 100 );
      for ( Window w : Window.getWindows() )
        if ( w instanceof JDialog && w.isShowing() && "Select a folder of SAM files:".equals( ( (JDialog) w ).getTitle() ) )
          chooser = (JFileChooser) ( (JDialog) w ).getContentPane().getComponent( 0 );
    }
    assertNotNull( "no folder dialog", chooser );
    // Effectively final copy, because the lambda cannot capture chooser, which the loop reassigns.
    final JFileChooser dialog = chooser;
    // Swing components are driven on the event dispatch thread.
    SwingUtilities.invokeLater( () -> {
      if ( folder == null )
        dialog.cancelSelection();
      else {
        dialog.setSelectedFile( folder );
        dialog.approveSelection();
      }
    } );
    assertTrue( "sketch did not exit", sketch.exited.await( 60, TimeUnit.SECONDS ) );
  }

  File folder( String... namesAndLines ) throws Exception { //a new folder with the given files, spaces becoming the tabs between fields
    File folder = tmp.newFolder();
    // Arguments come in name, content pairs, so an odd count throws on namesAndLines[i+1]; since
    // spaces become tabs, no field can hold a space.
    for ( int i = 0; i < namesAndLines.length; i += 2 )
      Files.write( new File( folder, namesAndLines[i] ).toPath(), namesAndLines[i+1].replace( ' ', '\t' ).getBytes() );
    return folder;
  }

  @Test
  public void convertsAChosenFolder() throws Exception {
    File folder = folder(
      "s1.sam", "@HD VN:1.6\n@SQ SN:chr1 LN:100\n@RG ID:g\n@PG ID:p\n"
        + "r1 0 chr1 10 60 4M * 0 0 ACGT IIII\n"
        + "r2 0 chr1 10 60 4M * 0 0 ACTT II#I\n"
        + "r3 0 chr1 10 60 4M * 0 0 ACTN IIII\n"
        + "r4 0 chr1 10 60 4M * 0 0 GGGG *\n"
        + "r5 0 chrX 12 60 2M * 0 0 gt II\n",
      "s2.sam", "@SQ SN:chr1 LN:100\nr6 0 chr1 11 60 2M * 0 0 CC II\n",
      "notes.txt", "r7 0 chrZ 10 60 4M * 0 0 AAAA IIII\n" );
    run( folder );
    // The CSV lands in the chosen folder, not the sketch path, and notes.txt must be left out for
    // the row count below to hold.
    List<String> csv = Files.readAllLines( new File( folder, "LayerCakeInput.csv" ).toPath() );
    String low = "" + Math.pow( 10, -4 );
    assertEquals( "Sequence Name,Reference Nucleotide(s),Variant Nucleotide(s),Nucleotide,Coverage,Variant Frequency,Variant P-Value (approximate)", csv.get( 0 ) );
    assertEquals( 1 + 4 * ( 4 + 2 + 2 ), csv.size() ); //s1 covers 10..13, s2 11..12, chrX 12..13
    // At 12 the reads give G, T, T and a G whose quality is *, so coverage is 3 and T's p-value
    // averages r2's # and r3's I.
    assertTrue( csv.contains( "s1,T,T,12,3,66.67%," + ( Math.pow( 10, -0.2 ) + Math.pow( 10, -4 ) ) / 2 ) );
    assertTrue( csv.contains( "s1,T,G,12,3,33.33%," + low ) );
    assertTrue( csv.contains( "s1,A,G,10,3,0.0%,0.0" ) ); //the * quality read adds nothing
    assertTrue( csv.contains( "s1,T,T,13,3,66.67%," + low ) ); //N counts coverage only
    assertTrue( csv.contains( "s2,C,C,11,1,100.0%," + low ) );
    // Rows from s1 and s2 are named by file, while the chrX row is named by its reference.
    assertTrue( csv.contains( "chrX,G,G,12,1,100.0%," + low ) );
  }

  @Test
  public void makesTheCoOccurrenceMatrixOfTheFirstFile() throws Exception {
    run( folder( "m.sam", "@HD VN:1.6\n"
      + "r1 0 chr1 1 60 4M * 0 0 aaaa IIII\n"
      + "r2 0 chr1 1 60 4M * 0 0 AAAA IIII\n"
      + "r3 0 chr1 1 60 4M * 0 0 ACAG IIII\n"
      + "r4 0 chr1 1 60 4M * 0 0 ACAA IIII\n"
      + "r5 0 chr1 1 60 4M * 0 0 ATAA *\n" ) );
    //variants at 2 (C twice, A stays the reference on the tie) and 4 (G once), both in r3, lower-case r1 has none, r5 with * quality adds none; each row divides by its position's variant reads
    List<String> csv = Files.readAllLines( new File( sketchPath, "data/CoOccurranceMatrix.csv" ).toPath() );
    // Row 2 has two variant reads, r3 and r4: both vary at 2 and only r3 varies at 4, giving 2/2
    // and 1/2.
    assertEquals( List.of( "0.0,0.0,0.0,0.0", "0.0,1.0,0.0,0.5", "0.0,0.0,0.0,0.0", "0.0,1.0,0.0,1.0" ), csv );
    // One pixel per position; the cell of position 2 with itself, 1.0 in the CSV, is expected as
    // opaque red.
    BufferedImage png = ImageIO.read( new File( sketchPath, "data/CoOccuranceMatrix.png" ) );
    assertEquals( 4, png.getWidth() );
    assertEquals( 4, png.getHeight() );
    assertEquals( 0xFFFF0000, png.getRGB( 1, 1 ) );
  }

  @Test
  public void cancellingWritesNothing() throws Exception {
    run( null );
    // Nothing at all, not even a data folder, may appear under the sketch path.
    assertEquals( 0, sketchPath.list().length );
  }
}
