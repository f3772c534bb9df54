/*
 * Builds an undecorated, fixed-size splash window showing a logo, a caption, the program version
 * from the MainProperties resource bundle and a progress bar. The whole layout is assembled once
 * in the constructor. Callers then drive the bar through setProgress or setIndeterminate while
 * other work runs. Closing the window ends the whole program, and main shows the window on its
 * own.
 */
package pl.jaldano.ecdbc;

import java.util.ResourceBundle;

import javax.swing.JFrame;

public class Splash extends JFrame {
    /** Creates new form Splash */
    public Splash() {
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        pbStatus = new javax.swing.JProgressBar();
        jPanel2 = new javax.swing.JPanel();
        splashLogo = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();

        setTitle("starting Ecdbc...");
        // setBounds at the end of this method sets the final position and size, so this placement
        // does not last.
        setLocationRelativeTo(this);
        setResizable(false);
        setUndecorated(true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel1.setBorder(new javax.swing.border.EtchedBorder());
        pbStatus.setFont(new java.awt.Font("Dialog", 0, 10));
        pbStatus.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(3, 3, 3, 3)));
        // An empty string with string painting turned on shows a blank label in the bar instead of
        // the default percentage text.
        pbStatus.setString("");
        pbStatus.setStringPainted(true);
        jPanel1.add(pbStatus, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel2.setBackground(new java.awt.Color(255, 255, 255));
        splashLogo.setBackground(new java.awt.Color(255, 255, 255));
        splashLogo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The path is resolved relative to this class's package, so the image must sit in an
        // images folder beside the class on the class path.
        splashLogo.setIcon(new javax.swing.ImageIcon(getClass().getResource("images/logo.gif")));
        jPanel2.add(splashLogo, java.awt.BorderLayout.CENTER);

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 10));
        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText("EACTS Congenital Database Data Collection Software");
        jPanel2.add(jLabel2, java.awt.BorderLayout.NORTH);

        jPanel3.setOpaque(false);
        jLabel3.setFont(new java.awt.Font("Dialog", 0, 10));
        jLabel3.setText("Version ");
        jPanel3.add(jLabel3);

        jLabel1.setFont(new java.awt.Font("Dialog", 0, 10));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // getBundle and getString throw MissingResourceException when the bundle or the
        // ProgramVersion key cannot be found, which stops construction.
        jLabel1.setText(ResourceBundle.getBundle("pl.jaldano.ecdbc.MainProperties").getString("ProgramVersion"));
        jPanel3.add(jLabel1);

        jPanel2.add(jPanel3, java.awt.BorderLayout.SOUTH);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 400 by 300 window; on a 1920 by 1080 screen the top-left corner lands at (760,
        // 390).
        setBounds((screenSize.width-400)/2, (screenSize.height-300)/2, 400, 300);
    }
    
    /** Exit the Application */
    private void exitForm(java.awt.event.WindowEvent evt) {
        // Stops the JVM with status zero, ending the program as well as the splash window.
        System.exit(0);
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        new Splash().setVisible(true);
    }
    
    /**
     * The bar keeps JProgressBar's default range of 0 to 100, so the value reads as a percent. The
     * model clamps values outside that range.
     */
    public void setProgress(int percentage) {
        pbStatus.setValue(percentage);
    }
    
    public void setIndeterminate(boolean state) {
        pbStatus.setIndeterminate(state);
    }
    
    
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JProgressBar pbStatus;
    private javax.swing.JLabel splashLogo;
    
}
