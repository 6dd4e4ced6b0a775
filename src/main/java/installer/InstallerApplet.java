/*
 * Runs a four-step installation wizard as a Swing applet. The steps are a guide text the user must
 * agree to, a choice of target directory, a progress page and a completion page. Each component is
 * built lazily by a getter that creates it on first call and caches it in a field. changeTab
 * leaves only the current tab enabled, so the buttons alone move between steps. The directory step
 * starts a background Install thread, which reads a bundled XML configuration, writes a new
 * configuration into the chosen directory, downloads a file there and then shows the last tab.
 */
package installer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * BONEBA Messenger 설치 프로그램
 */
public class InstallerApplet extends JApplet {
  private javax.swing.JPanel jContentPane = null;  //  @jve:decl-index=0:visual-constraint="10,10"
  private JTabbedPane jTabbedPane = null;
  private JPanel jPanel = null;
  private JPanel jPanel1 = null;
  private JPanel jPanel2 = null;
  private JScrollPane jScrollPane = null;  //  @jve:decl-index=0:visual-constraint="196,24"
  private JTextArea jTextArea = null;
  private JPanel jPanel3 = null;
  private JCheckBox jCheckBox = null;
  private JButton jButton = null;
  private JLabel jLabel = null;
  private JPanel jPanel4 = null;
  private JPanel jPanel5 = null;
  private JPanel jPanel6 = null;
  private JButton jButton1 = null;
  private JButton jButton2 = null;
  private JTextField jTextField = null;
  private JButton jButton3 = null;
  private JPanel jPanel7 = null;
  private JPanel jPanel8 = null;
  private JLabel jLabel1 = null;
  /**
   * Progress bar on the third tab; the Install thread rescales its maximum and resets its value
   * for each stage.
   */
  private JProgressBar jProgressBar = null;
  /**
   * Status text on the third tab, created in getJPanel2 and rewritten by the Install thread at
   * each stage and on error.
   */
  private JLabel jLabel2 = null;
  private JPanel jPanel9 = null;
  /**
   * Type codes for alert: ALERT_WARNING shows a message dialog, ALERT_CONFIRM a yes/no dialog
   * whose answer is returned.
   */
  private final int ALERT_WARNING = 1;
  private final int ALERT_CONFIRM = 2;
  private JPanel jPanel10 = null;
  private JLabel jLabel3 = null;

  /**
   * This is the default constructor
   */
  public InstallerApplet() {
    super();
    // Building the content pane here makes the component complete on construction; because every
    // getter checks its field for null, a later init call reuses the same components and only
    // resets the tab.
    init();
  }

  /**
   * This method initializes this
   * 
   * @return void
   */
  public void init() {
    this.setSize(400, 150);
    this.setContentPane(getJContentPane());
    // The wizard always starts on the guide tab, with the other three tabs disabled.
    changeTab(0);
  }

  /**
   * 새로운 Tab으로 전환
   * @param index
   */
  private void changeTab(int index) {
    int num = jTabbedPane.getTabCount();
    // Enables only the requested tab so the user cannot click ahead; for example index 2 of the
    // four tabs leaves tab 2 enabled and tabs 0, 1 and 3 disabled.
    for(int i=0;i<num;i++) {
      if(index==i)  jTabbedPane.setEnabledAt(i, true);
      else  jTabbedPane.setEnabledAt(i, false);
    }
    // Selection comes after enabling, so the selected tab is never a disabled one.
    jTabbedPane.setSelectedIndex(index);
  }
  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private javax.swing.JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new javax.swing.JPanel();
      jContentPane.setLayout(new BorderLayout());
      jContentPane.add(getJTabbedPane(), java.awt.BorderLayout.CENTER);
    }
    return jContentPane;
  }

  /**
   * This method initializes jTabbedPane	
   * 	
   * @return javax.swing.JTabbedPane	
   */
  private JTabbedPane getJTabbedPane() {
    if (jTabbedPane == null) {
      jTabbedPane = new JTabbedPane();
      // Tab positions are the step numbers used by changeTab: 0 guide, 1 directory, 2 progress, 3
      // completion.
      jTabbedPane.addTab("1", null, getJPanel(), null);
      jTabbedPane.addTab("2", null, getJPanel1(), null);
      jTabbedPane.addTab("3", null, getJPanel2(), null);
      jTabbedPane.addTab("4", null, getJPanel8(), null);
    }
    return jTabbedPane;
  }

  /**
   * This method initializes jPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel() {
    if (jPanel == null) {
      jPanel = new JPanel();
      jPanel.setLayout(new BorderLayout());
      jPanel.add(getJScrollPane(), java.awt.BorderLayout.CENTER);
      jPanel.add(getJPanel3(), java.awt.BorderLayout.SOUTH);
    }
    return jPanel;
  }

  /**
   * This method initializes jPanel1	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel1() {
    if (jPanel1 == null) {
      // jLabel must exist before getJPanel4 runs, because that getter adds the field directly
      // instead of calling a getter.
      jLabel = new JLabel();
      jPanel1 = new JPanel();
      jPanel1.setLayout(new BorderLayout());
      jLabel.setText("BONEBA Messenger 설치될 위치");
      jPanel1.add(getJPanel4(), java.awt.BorderLayout.NORTH);
      jPanel1.add(getJPanel5(), java.awt.BorderLayout.CENTER);
      jPanel1.add(getJPanel6(), java.awt.BorderLayout.SOUTH);
    }
    return jPanel1;
  }

  /**
   * This method initializes jPanel2	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel2() {
    if (jPanel2 == null) {
      // jLabel2 is created before getJPanel9 adds it, and the Install thread later writes to it,
      // so this panel must be built before step three starts.
      jLabel2 = new JLabel();
      jPanel2 = new JPanel();
      jPanel2.setLayout(new BorderLayout());
      jLabel2.setText("JLabel");
      jLabel2.setPreferredSize(new Dimension(350, 30));
      jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
      jPanel2.add(getJPanel7(), java.awt.BorderLayout.SOUTH);
      jPanel2.add(getJPanel9(), java.awt.BorderLayout.CENTER);
      jPanel2.add(getJPanel10(), java.awt.BorderLayout.NORTH);
    }
    return jPanel2;
  }

  /**
   * This method initializes jScrollPane	
   * 	
   * @return javax.swing.JScrollPane	
   */
  private JScrollPane getJScrollPane() {
    if (jScrollPane == null) {
      jScrollPane = new JScrollPane();
      jScrollPane.setViewportView(getJTextArea());
    }
    return jScrollPane;
  }

  /**
   * This method initializes jTextArea	
   * 	
   * @return javax.swing.JTextArea	
   */
  private JTextArea getJTextArea() {
    if (jTextArea == null) {
      jTextArea = new JTextArea();
      ClassLoader cl = this.getClass().getClassLoader();
      // Loads the guide text from the classpath resource; try-with-resources closes the reader
      // even when reading fails.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(cl.getResource("txt/guide.txt").openStream()))) {
        jTextArea.setText("");
        jTextArea.setEditable(false);
        String data = null;
        // readLine strips line endings, so each line gets a newline appended to keep the original
        // line breaks.
        while( (data=br.readLine()) !=null ) {
          jTextArea.append(data+"\n");
        }
      }catch(FileNotFoundException e) {
        System.out.println("FileNotFoundException : \n"+e.getMessage());
      }catch(IOException e) {
        System.out.println("IOException : \n"+e.getMessage());
      }
    }
    return jTextArea;
  }

  /**
   * This method initializes jPanel3	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel3() {
    if (jPanel3 == null) {
      FlowLayout flowLayout = new FlowLayout();
      jPanel3 = new JPanel();
      jPanel3.setLayout(flowLayout);
      flowLayout.setAlignment(FlowLayout.RIGHT);
      jPanel3.add(getJCheckBox(), null);
      jPanel3.add(getJButton(), null);
    }
    return jPanel3;
  }

  /**
   * This method initializes jCheckBox	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getJCheckBox() {
    if (jCheckBox == null) {
      jCheckBox = new JCheckBox();
      jCheckBox.setText("위 내용에 동의함");
    }
    return jCheckBox;
  }

  /**
   * This method initializes jButton	
   * 	
   * @return javax.swing.JButton	
   */
  private JButton getJButton() {
    if (jButton == null) {
      jButton = new JButton();
      jButton.setText("다음");
      jButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Moving on requires the agreement box; otherwise a warning dialog is shown and the
          // wizard stays on the guide tab.
          if( jCheckBox.isSelected())  goStep2();
          else  alert("동의 하셔야 합니다!", "경 고", ALERT_WARNING);
        }
      });
    }
    return jButton;
  }
  /**
   * Returns 0 for a warning and the JOptionPane answer for a confirm; since YES_OPTION is also 0,
   * callers should only test the result of a confirm.
   */
  private int alert(String msg, String title, int type) {
    int result = 0;
    if( type==ALERT_WARNING ) {
      JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
    }else if( type==ALERT_CONFIRM) {
      result = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
    }
    return result;
  }
  
  protected void goStep2() {
    changeTab(1);
  }

  /**
   * This method initializes jPanel4	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel4() {
    if (jPanel4 == null) {
      jPanel4 = new JPanel();
      jPanel4.add(jLabel, null);
    }
    return jPanel4;
  }

  /**
   * This method initializes jPanel5	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel5() {
    if (jPanel5 == null) {
      jPanel5 = new JPanel();
      jPanel5.add(getJTextField(), null);
      jPanel5.add(getJButton3(), null);
    }
    return jPanel5;
  }

  /**
   * This method initializes jPanel6	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel6() {
    if (jPanel6 == null) {
      FlowLayout flowLayout1 = new FlowLayout();
      jPanel6 = new JPanel();
      jPanel6.setLayout(flowLayout1);
      flowLayout1.setAlignment(FlowLayout.RIGHT);
      jPanel6.add(getJButton1(), null);
      jPanel6.add(getJButton2(), null);
    }
    return jPanel6;
  }

  /**
   * This method initializes jButton1	
   * 	
   * @return javax.swing.JButton	
   */
  private JButton getJButton1() {
    if (jButton1 == null) {
      jButton1 = new JButton();
      jButton1.setText("다음");
      jButton1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          goStep3();
        }
      });
    }
    return jButton1;
  }
  
  protected void goStep3() {
    // The directory is taken from whatever is in the text field at click time, typed or set by
    // selectFolder.
    File dir = new File(jTextField.getText());
    if( !dir.exists() ) {
      // For a missing directory, anything but Yes, including closing the dialog, aborts and keeps
      // the user on the directory tab.
      if(alert( dir.getAbsolutePath()+"가 존재하지 않습니다.\n생성하시겠습니까?", "알 림", ALERT_CONFIRM) !=JOptionPane.YES_OPTION) return;
      // mkdirs also creates missing parent directories; a false result leaves the wizard on this
      // tab with an error.
      if( !dir.mkdirs() ) {
        alert("디렉토리 생성에 실패하였습니다.", "에 러", ALERT_WARNING);
        return;
      }
    }
    // Switching to the progress tab before starting the thread makes its first status updates
    // visible.
    changeTab(2);
    // A new thread is started on every successful click; the applet does not keep a reference to
    // it.
    new Install(this, dir).start();
  }

  /**
   * This method initializes jButton2	
   * 	
   * @return javax.swing.JButton	
   */
  private JButton getJButton2() {
    if (jButton2 == null) {
      jButton2 = new JButton();
      jButton2.setText("이전");
      jButton2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          goStep1();
        }
      });
    }
    return jButton2;
  }
  
  protected void goStep1() {
    changeTab(0);
  }

  protected void goStep4() {
    changeTab(3);
  }

  /**
   * This method initializes jTextField	
   * 	
   * @return javax.swing.JTextField	
   */
  private JTextField getJTextField() {
    if (jTextField == null) {
      jTextField = new JTextField();
      jTextField.setPreferredSize(new Dimension(300, 22));
      // Default target shown on the directory tab; the user can overwrite it or pick a folder with
      // the browse button.
      jTextField.setText("C:\\Program Files\\BONEBA");
    }
    return jTextField;
  }

  /**
   * This method initializes jButton3	
   * 	
   * @return javax.swing.JButton	
   */
  private JButton getJButton3() {
    if (jButton3 == null) {
      jButton3 = new JButton();
      jButton3.setText("찾기");
      jButton3.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          selectFolder();
        }
      });
    }
    return jButton3;
  }

  protected void selectFolder() {
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);   //디렉토리만 선택하도록
    if(jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){  //JFileChooser show~함수 사용하여 열기창 띄우기. 파일 선택
     File file = jFileChooser.getSelectedFile();  //선택한 파일을 받아오기
     // Only an approved choice replaces the field, so cancelling keeps the current path.
     jTextField.setText(file.getAbsolutePath());
    }
  }

  /**
   * This method initializes jPanel7	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel7() {
    if (jPanel7 == null) {
      jPanel7 = new JPanel();
      jPanel7.add(getJProgressBar(), null);
    }
    return jPanel7;
  }

  /**
   * This method initializes jPanel8	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel8() {
    if (jPanel8 == null) {
      jLabel1 = new JLabel();
      jPanel8 = new JPanel();
      jLabel1.setText("설치가 완료되었습니다.");
      jPanel8.add(jLabel1, null);
    }
    return jPanel8;
  }

  /**
   * This method initializes jProgressBar	
   * 	
   * @return javax.swing.JProgressBar	
   */
  private JProgressBar getJProgressBar() {
    if (jProgressBar == null) {
      jProgressBar = new JProgressBar();
      jProgressBar.setPreferredSize(new Dimension(370, 20));
      jProgressBar.setStringPainted(true);
    }
    return jProgressBar;
  }

  /**
   * 다운로드 및 설치 스레드
   */
  private static class Install extends Thread {
    /**
     * Target directory, which goStep3 has already confirmed to exist or created before the thread
     * starts.
     */
    private File installPath = null;
    /**
     * The class is static, so the applet's private fields are reached only through this reference.
     */
    final InstallerApplet applet;
    
    public Install(InstallerApplet applet, File installPath) {
      this.applet = applet;
      this.installPath = installPath;
    }
    public void run() {
      // Each stage sets the bar to its own scale, first 0 to 100 for configuration reading and
      // writing.
      applet.jProgressBar.setMaximum(100);
      applet.jProgressBar.setValue(50);
      Properties properties = null;
      try {
        applet.jLabel2.setText("환경파일 읽어오기");
        applet.jProgressBar.setMaximum(100);
        applet.jProgressBar.setValue(0);
        ClassLoader cl = this.getClass().getClassLoader();
        // The bundled configuration is expected to decode to a single Properties object; the cast
        // fails for any other type.
        XMLDecoder xmlDecoder = new XMLDecoder(new BufferedInputStream(cl.getResource("txt/boneba.xml").openStream()));
        properties = (Properties) xmlDecoder.readObject();
        xmlDecoder.close();
        applet.jProgressBar.setValue(100);
        applet.jLabel2.setText("환경파일 생성하기");
        applet.jProgressBar.setValue(0);
        // The new configuration is written as boneba.xml inside the install directory, replacing
        // any existing file of that name.
        XMLEncoder xmlEncoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(installPath.getAbsolutePath()+File.separator+"boneba.xml")));
        Properties installedProperties = new Properties();
        // Only the name and version are copied from the bundled configuration; the root is the
        // chosen install path, and the copy step reads it back to place the download.
        installedProperties.setProperty("BONEBA_NAME", properties.getProperty("BONEBA_NAME") );
        installedProperties.setProperty("version", properties.getProperty("version") );
        installedProperties.setProperty("BONEBA_ROOT", installPath.getAbsolutePath() );
        applet.jProgressBar.setValue(50);
        xmlEncoder.writeObject(installedProperties);
        // Closing the encoder flushes the XML to disk before the download stage begins.
        xmlEncoder.close();
        applet.jProgressBar.setValue(100);
        applet.jLabel2.setText("BONEBA Messenger 복사하기");
        // The bar counts 512-byte blocks: a declared size of 2048 gives a maximum of 2048/512+1 =
        // 5, leaving one extra step for a partial last block.
        applet.jProgressBar.setMaximum(Integer.parseInt(properties.getProperty("BONEBA_SIZE"))/512+1);
        applet.jProgressBar.setValue(0);

        URL url = new URL(properties.getProperty("BONEBA_URL"));
        URLConnection urlCon = url.openConnection();
        byte[] buf = new byte[512];
        // Both streams are closed by try-with-resources, and the downloaded file is named after
        // the name property inside the install root.
        try (BufferedInputStream bi = new BufferedInputStream(urlCon.getInputStream());
            BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(installedProperties.getProperty("BONEBA_ROOT")+File.separator+properties.getProperty("BONEBA_NAME")))) {
          int i = 0;
          int len = 0;
          // read returns -1 at end of stream, which ends the loop; each read adds one to the bar
          // whatever its length, matching the block count when the buffer is filled.
          while( (len=bi.read(buf)) > 0 ) {
            bo.write(buf, 0, len);
            applet.jProgressBar.setValue(++i);
          }
        }
        
        // The completion tab is reached only if every stage finishes without an I/O exception.
        applet.goStep4();
      }catch(FileNotFoundException e) {
        applet.jLabel2.setText("FileNotFoundException : \n"+e.getMessage());
        System.out.println("FileNotFoundException : \n"+e.getMessage());
      }catch(IOException e) {
        applet.jLabel2.setText("IOException : \n"+e.getMessage());
        System.out.println("IOException : \n"+e.getMessage());
      }
      
    }
  }


  /**
   * This method initializes jPanel9	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel9() {
    if (jPanel9 == null) {
      jPanel9 = new JPanel();
      // Fixed preferred height reserves room for the status label in the middle of the progress
      // tab.
      jPanel9.setPreferredSize(new Dimension(48, 100));
      jPanel9.add(jLabel2, null);
    }
    return jPanel9;
  }

  /**
   * This method initializes jPanel10	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel10() {
    if (jPanel10 == null) {
      jLabel3 = new JLabel();
      jPanel10 = new JPanel();
      jLabel3.setText("BONEBA Messenger Install");
      // Heading above the progress stage, sized to fit its single line of text.
      jLabel3.setPreferredSize(new Dimension(152, 30));
      jPanel10.add(jLabel3, null);
    }
    return jPanel10;
  }

}
