/*
 * A dialog that holds one EditForm in its centre, an optional patient card above it and Save and
 * Cancel buttons below. Save runs the form's saveData on a new thread between lockGUI and
 * unlockGUI, which show and hide a WaitForm glass pane using a counter of running tasks. On
 * success it sets dataChanged and closes the dialog, while Cancel only disposes it. setEditForm
 * must be called before Save is pressed, because the save thread reads editForm.
 */
package pl.jaldano.ecdbc.forms;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.messages.WaitForm;
import pl.jaldano.ecdbc.forms.patient.PatientVCard;

public class EditDialog extends javax.swing.JDialog{

    private EditForm editForm;
    /**
     * One instance is passed to every saveData call, so highlight state persists across repeated
     * save attempts.
     */
    private FieldHighLighter fieldHighLighter;
    /**
     * Becomes true only after a successful save, and callers read it through isDataChanged.
     */
    private boolean dataChanged = false;
    /**
     * Counts the tasks currently between lockGUI and unlockGUI, and the glass pane stays visible
     * while it is above zero.
     */
    private int threadCount = 0;

    
    /**
     * Creates new form EditDialog
     */
    public EditDialog(java.awt.Frame parent, boolean modal){
        super(parent, modal);
        fieldHighLighter = new FieldHighLighter();
        // The wait pane is installed before any save can run, so lockGUI always has a pane to
        // show.
        setGlassPane(new WaitForm());
        initComponents();
        setLocationRelativeTo(parent);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents(){

        jPanel1 = new javax.swing.JPanel();
        btnSave = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window disposes the dialog the same way Cancel does, without setting
        // dataChanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnSave.setFont(new java.awt.Font("Dialog", 0, 10));
        btnSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/ok_16x16.png")));
        btnSave.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Save_data"));
        btnSave.addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent evt){
                btnSaveActionPerformed(evt);
            }
        });

        jPanel1.add(btnSave);

        btnCancel.setFont(new java.awt.Font("Dialog", 0, 10));
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/cancel_16x16.png")));
        btnCancel.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Quit_dont_save"));
        btnCancel.addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent evt){
                btnCancelActionPerformed(evt);
            }
        });

        jPanel1.add(btnCancel);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * saveData runs off the event thread so the event thread stays free to paint the wait pane.
     * unlockGUI sits in finally so the counter drops even if saveData throws; in that case the
     * dialog stays open.
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt){
        new Thread(
            new Runnable(){
                public void run(){
                    lockGUI();
                    boolean result;
                    try{
                        result = editForm.saveData(fieldHighLighter);
                    }finally{
                        unlockGUI();
                    }
                    if(result){
                        setDataChanged(true);
                        dispose();
                    }
                }
            }
        ).start();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt){
        dispose();
    }
    
    /**
     * Adds the form to the CENTER slot, takes the dialog title from it, then repacks and
     * re-centres the dialog on its parent to fit the new content.
     */
    public void setEditForm(EditForm editForm){
        this.editForm = editForm;
        editForm.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        getContentPane().add(editForm, java.awt.BorderLayout.CENTER);
        setTitle(editForm.getTitle());
        pack();
        setLocationRelativeTo(getParent());
    }
    
    /**
     * Places the card in the NORTH slot, then repacks and re-centres to fit it.
     */
    public void setPatientVCard(PatientVCard patientVCard){
        getContentPane().add(patientVCard, java.awt.BorderLayout.NORTH);
        pack();
        setLocationRelativeTo(getParent());
    }


    /**
     * Synchronized with unlockGUI so the visibility check and the counter change happen under one
     * lock. Showing the pane is queued with invokeLater, so it happens later on the event thread,
     * but the count rises on every call. With two overlapping saves the count reaches 2, and the
     * pane hides only after both have unlocked.
     */
    public synchronized void lockGUI(){
        if(!getGlassPane().isVisible())
            try{
                SwingUtilities.invokeLater(
                    new Runnable(){
                        public void run(){
                            getGlassPane().setVisible(true);
                        }
                    }
                );
            }catch(Exception e){
                // A failure to queue the task is reported as non-critical, and the count is still
                // increased.
                EcdbcMsg.nonCriticalError("ED_126", e.getMessage());
            }
        threadCount++;
    }

    /**
     * The count never drops below zero, so an unmatched call only queues another hide. A hide is
     * queued every time the count is zero after the decrement.
     */
    public synchronized void unlockGUI(){
        if(threadCount>0)
            threadCount--;
        if(threadCount==0)
            try{
                SwingUtilities.invokeLater(
                    new Runnable(){
                        public void run(){
                            getGlassPane().setVisible(false);
                        }
                    }
                );
            }catch(Exception e){
                EcdbcMsg.nonCriticalError("ED_143", e.getMessage());
            }
    }

    /**
     * @return the dataChanged
     */
    public boolean isDataChanged(){
        return dataChanged;
    }

    /**
     * @param dataChanged the dataChanged to set
     */
    public void setDataChanged(boolean dataChanged){
        this.dataChanged = dataChanged;
    }

    // Variables declaration
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSave;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration

}
