/*
 * Builds, on the Swing event thread, a frame holding one InstallerApplet, sized to its contents,
 * that ends the program when closed.
 */
package installer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * 애플릿 호스트 대신 InstallerApplet을 창에 띄운다
 */
public class Launcher {
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("BONEBA Messenger Install");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new InstallerApplet());
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
}
