/*
 * Drives the installer window end to end through its Swing components, as a user would. Each test
 * opens the window with start, presses buttons with click, waits for option panes or the file
 * chooser with await and dialogWith, and answers them. settle makes each step wait until the event
 * thread has caught up. The tests cover the guide text, the agreement check, picking a folder and
 * failing to create one, a full install against a local stub download server, and a failed
 * download with no server running.
 */
package installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerAppletTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After public void closeWindows() {
    // Disposing every window keeps frames and dialogs from one test out of the next test's window
    // searches in start and dialogWith.
    for (Window w : Window.getWindows()) w.dispose();
  }

  @Test public void startShowsGuideOnFirstTab() throws Exception {
    JTabbedPane tabs = start();
    assertEquals(0, tabs.getSelectedIndex());
    StringBuilder guide = new StringBuilder();
    // Splitting and re-appending gives one newline per line and drops trailing blank lines, so
    // "a\nb" and "a\nb\n\n" both become "a\nb\n" before the comparison.
    for (String line : new String(read("txt/guide.txt"), StandardCharsets.UTF_8).split("\n")) guide.append(line).append('\n');
    assertEquals(guide.toString(), find(tabs, JTextArea.class, null).getText());
  }

  @Test public void agreementIsRequired() throws Exception {
    JTabbedPane tabs = start();
    click(tab(tabs, 0), "다음");
    JOptionPane warning = await(() -> dialogWith(JOptionPane.class));
    assertEquals("동의 하셔야 합니다!", warning.getMessage());
    answer(warning, JOptionPane.OK_OPTION);
    assertEquals(0, tabs.getSelectedIndex());
    agree(tabs);
    assertEquals(1, tabs.getSelectedIndex());
    // After agreeing, only the folder tab (index 1) stays enabled.
    for (int i = 0; i < tabs.getTabCount(); i++) assertEquals(i == 1, tabs.isEnabledAt(i));
  }

  @Test public void installFolderIsPickedAndCheckedBeforeMaking() throws Exception {
    JTabbedPane tabs = start();
    agree(tabs);
    click(tab(tabs, 1), "찾기");
    JFileChooser chooser = await(() -> dialogWith(JFileChooser.class));
    assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
    File picked = tmp.newFolder("picked");
    SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(picked); chooser.approveSelection(); });
    settle();
    JTextField folder = find(tabs, JTextField.class, null);
    assertEquals(picked.getAbsolutePath(), folder.getText());

    click(tab(tabs, 1), "이전");
    assertEquals(0, tabs.getSelectedIndex());
    click(tab(tabs, 0), "다음");

    // The path sits under a regular file, so the directory cannot be created there.
    File unmakeable = new File(tmp.newFile("file"), "BONEBA");
    folder.setText(unmakeable.getPath());
    click(tab(tabs, 1), "다음");
    // Answering NO must leave the user on tab 1 without creating anything.
    answer(await(() -> dialogWith(JOptionPane.class)), JOptionPane.NO_OPTION);
    assertEquals(1, tabs.getSelectedIndex());
    assertFalse(unmakeable.exists());
    click(tab(tabs, 1), "다음");
    answer(await(() -> dialogWith(JOptionPane.class)), JOptionPane.YES_OPTION);
    JOptionPane error = await(() -> dialogWith(JOptionPane.class));
    assertEquals("디렉토리 생성에 실패하였습니다.", error.getMessage());
    answer(error, JOptionPane.OK_OPTION);
    assertEquals(1, tabs.getSelectedIndex());
  }

  @Test public void installWritesSettingsAndDownloadsIntoNewFolder() throws Exception {
    Process server = new ProcessBuilder("stubs/download-server").inheritIO().start();
    try {
      // The check yields true only once the stub server accepts a connection on port 18080, so
      // await keeps polling until the server is up.
      await(() -> { try (Socket s = new Socket("127.0.0.1", 18080)) { return true; } catch (IOException e) { return false; } });
      JTabbedPane tabs = start();
      agree(tabs);
      File dir = new File(tmp.getRoot(), "BONEBA");
      find(tabs, JTextField.class, null).setText(dir.getPath());
      click(tab(tabs, 1), "다음");
      answer(await(() -> dialogWith(JOptionPane.class)), JOptionPane.YES_OPTION);
      // The download runs without blocking this thread, so the test polls until the last tab is
      // selected.
      await(() -> tabs.getSelectedIndex() == 3);
      assertEquals("설치가 완료되었습니다.", find(tab(tabs, 3), JLabel.class, null).getText());

      // The written settings must keep the name and version of the bundled resource and record the
      // chosen folder's absolute path as the root.
      Properties settings = decode(InstallerAppletTest.class.getClassLoader().getResourceAsStream("txt/boneba.xml"));
      Properties written = decode(new FileInputStream(new File(dir, "boneba.xml")));
      String name = settings.getProperty("BONEBA_NAME");
      assertEquals(name, written.getProperty("BONEBA_NAME"));
      assertEquals(settings.getProperty("version"), written.getProperty("version"));
      assertEquals(dir.getAbsolutePath(), written.getProperty("BONEBA_ROOT"));
      assertArrayEquals(Files.readAllBytes(new File("stubs/www", name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
    } finally {
      // Waiting for the process to end frees port 18080 before the next test starts.
      server.destroy();
      server.waitFor();
    }
  }

  @Test public void installStopsOnDownloadError() throws Exception {
    JTabbedPane tabs = start();
    agree(tabs);
    find(tabs, JTextField.class, null).setText(tmp.newFolder("BONEBA").getPath());
    click(tab(tabs, 1), "다음");
    // No server is started here, so the download fails and the progress tab is expected to show a
    // label starting with "IOException".
    await(() -> find(tab(tabs, 2), JLabel.class, "IOException"));
    assertEquals(2, tabs.getSelectedIndex());
    assertFalse(tabs.isEnabledAt(3));
  }

  /** 실행기로 프로그램을 띄우고 그 창의 탭을 돌려준다 */
  private static JTabbedPane start() throws Exception {
    Launcher.main(new String[0]);
    JFrame frame = await(() -> {
      // Only a showing JFrame counts, so frames still being built are not returned.
      for (Window w : Window.getWindows()) if (w instanceof JFrame && w.isShowing()) return (JFrame) w;
      return null;
    });
    return find(find(frame, InstallerApplet.class, null), JTabbedPane.class, null);
  }

  private static void agree(JTabbedPane tabs) throws Exception {
    click(tab(tabs, 0), "위 내용에 동의함");
    click(tab(tabs, 0), "다음");
  }

  private static Container tab(JTabbedPane tabs, int index) {
    return (Container) tabs.getComponentAt(index);
  }

  /** 사용자처럼 이벤트 스레드에서 누른다; 모달 대화상자가 뜨면 그것이 뜬 뒤에 돌아온다 */
  private static void click(Container root, String text) throws Exception {
    // invokeLater is used rather than invokeAndWait, because a click that opens a modal dialog
    // would block invokeAndWait until that dialog closed.
    SwingUtilities.invokeLater(find(root, AbstractButton.class, text)::doClick);
    settle();
  }

  private static void answer(JOptionPane pane, int value) throws Exception {
    // Setting the value ends the option pane's modal wait just as a user's choice would.
    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    settle();
  }

  /** 이벤트 스레드가 앞서 받은 일을 마칠 때까지 기다린다 */
  private static void settle() throws Exception {
    // Queued tasks run in order, so this empty task finishes only after everything posted before
    // it.
    SwingUtilities.invokeAndWait(() -> { });
  }

  private static <T extends Component> T dialogWith(Class<T> type) {
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) {
        // The first showing dialog that contains a component of the type wins.
        T found = find((JDialog) w, type, null);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** text가 주어지면 버튼이나 라벨의 글이 그것으로 시작하는 것만 찾는다 */
  private static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (Component c : root.getComponents()) {
      // Only buttons and labels have readable text here, so when text is given, other components
      // never match.
      String shown = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
      if (type.isInstance(c) && (text == null || shown != null && shown.startsWith(text))) return type.cast(c);
      if (c instanceof Container) {
        // The search is depth first in component order and returns the first match.
        T found = find((Container) c, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** null도 false도 아닌 값이 나올 때까지 10초까지 기다린다 */
  private static <T> T await(Supplier<T> check) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      T value = check.get();
      // Treating Boolean.FALSE like null lets boolean checks be used as wait conditions.
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  private static byte[] read(String resource) throws IOException {
    try (InputStream in = InstallerAppletTest.class.getClassLoader().getResourceAsStream(resource)) {
      return in.readAllBytes();
    }
  }

  private static Properties decode(InputStream in) {
    try (XMLDecoder decoder = new XMLDecoder(in)) {
      // The stream must hold a Properties object as its first encoded object, and the decoder is
      // closed after reading it.
      return (Properties) decoder.readObject();
    }
  }
}
