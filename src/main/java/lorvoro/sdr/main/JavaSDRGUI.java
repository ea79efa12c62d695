/*
 * Builds a Swing window that drives an SDRRadio_Java receiver and shows what it reports. User
 * actions on buttons, sliders and combo boxes either call the server's start methods directly or
 * go out through sendMessageToServer. Replies come back through onReceiveFromServer, which updates
 * labels and the flags running, snrreporting, isAudioRecorded, isBasebandRecorded and samplerate;
 * later button presses read those flags to choose what to send. RDS events carry an RdsData object
 * that stays locked while handleRDSChange and printAf read from it.
 */
package lorvoro.sdr.main;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.TranslatorJava;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;
import lorvoro.sdr.javasdr.SDRRadio_Java;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.rds.RdsAf;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.MessageClient;
import lorvoro.tools.gui.ConstelationDisplay;
import lorvoro.tools.gui.SDRAreaDisplay;
import lorvoro.tools.gui.areas.GuiArea;
import lorvoro.tools.gui.areas.ImageDrawerArea;
import lorvoro.tools.gui.areas.LinearScale;
import lorvoro.tools.gui.areas.ScalePainter;
import lorvoro.tools.gui.areas.VFOArea;

/**
 * Hands messages_to_handle to MessageClient. onReceiveFromServer has a case for each of the 18
 * listed messages, and its default branch reports any other message as an error dialog.
 */
public class JavaSDRGUI extends MessageClient<SDRMessage> {

	private static final SDRMessage[] messages_to_handle;
	static {
		// Runs once when the class loads, so the default translator is in place before any
		// JavaSDRGUI, or any library object created by its field initialisers, is built.
		DefaultTranslator.setDefaultTranslator(new TranslatorJava());
		messages_to_handle = new SDRMessage[]{
				SDRMessage.STOPPED,    SDRMessage.EXCEPTION,     SDRMessage.PLAYING,
				SDRMessage.BASEBAND_LP_WIDTH,        SDRMessage.SAMPLERATE,
				SDRMessage.MODULATION,
				SDRMessage.FFT_ENABLED,
				SDRMessage.SQUELCH,        SDRMessage.SNR_SQUELCH_LEVEL,        SDRMessage.SNR_LEVEL,
				SDRMessage.RECORDING_STATE,        SDRMessage.RECORDING_STOPPED,
				SDRMessage.RECORDING_TIME,			SDRMessage.FFT_SECONDS_REMAIN,
				SDRMessage.PRO_VERSION,			SDRMessage.CENTR_FREQ,			SDRMessage.RDS_EVENT,
				SDRMessage.FFT_SIZE
			};
	}

	private JFrame frame;
	/**
	 * These four areas are passed to SDRAreaDisplay in initialize, in the order they are declared
	 * here.
	 */
	private final ImageDrawerArea area_fft = new ImageDrawerArea(new Color(62, 59, 90), Color.WHITE, 0.4);
	private final LinearScale area_spectrumscale = new LinearScale(Color.WHITE, 0, 0.4);
	private final ScalePainter area_scale = new ScalePainter(0, Color.WHITE, 0.4, 0.02);
	private final VFOArea area_vfo = new VFOArea(Color.WHITE);
	/**
	 * Only the Start button uses this chooser, to pick the file handed to startFromFile.
	 */
	private final JFileChooser fc = new JFileChooser(new File("/home/jdoe/Data/sdrsamples"));
	/**
	 * Created together with the other fields, so it already exists when initialize passes it to
	 * SDRAreaDisplay and ConstelationDisplay.
	 */
	private final SDRRadio_Java server = new SDRRadio_Java();
	/**
	 * Written only by SAMPLERATE replies and read by slider1; it is 0 until the first reply
	 * arrives.
	 */
	private long samplerate;
	private SDRAreaDisplay vis;
	private JButton btnStart;
	/**
	 * Set by STOPPED and PLAYING replies. Both start buttons read it to choose between sending
	 * STOP and starting a new source.
	 */
	private boolean running = false;
	private JLabel lbl_slider1;
	private JComboBox<SDRRadio.MODULATION> comboBox;
	private JButton btnStartLocalhost;
	private JTextField txtSquelch;
	private JLabel lblSquelchLevel;
	/**
	 * Changed only by SQUELCH replies; the SNR button reads it to choose which value to send and
	 * which label to show.
	 */
	private boolean snrreporting = false;
	private JLabel lblSnr;
	private JButton btnStartAudioRec;
	private JButton btnStartBasebandRec;
	/**
	 * Mirror RECORDING_STATE replies for recorder ids 1 and 2, so each REC button knows whether to
	 * ask for on or off.
	 */
	private boolean isAudioRecorded = false;
	private boolean isBasebandRecorded = false;
	private JCheckBox chckbxProVersion;
	private JTextField txtCentrFreq;
	private JLabel lblProgramService;
	private JLabel lblRadioText;
	private JLabel lblPix;
	private JLabel lblRdsErrsPerc;
	private JLabel lblCt;
	private JLabel lblPty;
	private JLabel lblCountry;
	private JCheckBox chckbxRbds;
	private JTextArea txtAf;
	private JComboBox<Integer> cbSR;

	/**
	 * Create the application.
	 * @throws Exception 
	 */
	public JavaSDRGUI() throws Exception {
		// The handled-message list must reach MessageClient before anything else in the
		// constructor runs.
		super(messages_to_handle);
		initialize();
		// Registration comes after initialize, so every widget that onReceiveFromServer writes to
		// already exists.
		server.registerClient(this);
		// After registering, the current modulation is sent again, and FFT is switched on with the
		// value 1.
		sendMessageToServer(SDRMessage.MODULATION, comboBox.getSelectedItem());
		sendMessageToServer(SDRMessage.FFT_ENABLED, 1L);
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread. If the constructor throws,
		// for example an SDRException from initialize, the trace is printed and the frame is never
		// shown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JavaSDRGUI window = new JavaSDRGUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Initialize the contents of the frame.
	 * @throws SDRException 
	 */
	private void initialize() throws SDRException {
		frame = new JFrame();
		frame.setBounds(100, 100, 1251, 850);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout every component keeps the absolute bounds given below, and resizing
		// the frame does not move any of them.
		frame.getContentPane().setLayout(null);

		// Placeholder text; STOPPED and PLAYING replies replace it.
		btnStart = new JButton("Unknown State");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// While running, a click only asks the server to stop. Otherwise a file is
					// opened only if the chooser returns APPROVE_OPTION; cancelling does nothing.
					if (running)
						sendMessageToServer(SDRMessage.STOP);
					else if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
						server.startFromFile(fc.getSelectedFile());
				}
				catch (Exception ee) {
					// Failures from startFromFile or sending are shown in the error dialog instead
					// of escaping the listener.
					onException(ee);
				}
			}
		});
		btnStart.setBounds(12, 638, 117, 25);
		frame.getContentPane().add(btnStart);
		
		lbl_slider1 = new JLabel("Slider 1");
		lbl_slider1.setBounds(244, 675, 114, 15);
		frame.getContentPane().add(lbl_slider1);
		
		JSlider slider1 = new JSlider();
		// The value is set before the listener is attached, so no BASEBAND_LP_WIDTH is sent at
		// startup.
		slider1.setValue(50);
		slider1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider slider = (JSlider) e.getSource();
				// Maps the slider to a 0..1 fraction of its range. The baseband width spans up to
				// samplerate/8: at 2048000 and a slider value of 50 of 0..100, 0.5 gives 128000.
				// samplerate stays 0 until SAMPLERATE arrives, so nothing is sent before
				// that.
				double val = (double)(slider.getValue() - slider.getMinimum()) / (slider.getMaximum() - slider.getMinimum());
				// The cast truncates: at samplerate 1024000 and a fraction of 0.33 the product is
				// 42240, so 42240 is sent.
				long freq = (long)(samplerate * val / 8);
				if (freq > 0L)
					sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, freq);
			}
		});
		slider1.setBounds(12, 675, 214, 16);
		frame.getContentPane().add(slider1);
		
		// Shares the same server with the constellation panel.
		vis = new SDRAreaDisplay(server, new GuiArea[] {area_fft, area_spectrumscale, area_scale, area_vfo});
		vis.setBounds(12, 12, 1226, 611);
		frame.getContentPane().add(vis);
		
		comboBox = new JComboBox<SDRRadio.MODULATION>();
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The listener is attached before the items are added, so adding FM to the empty
				// box selects it and fires this listener, sending MODULATION with FM during
				// initialize().
				sendMessageToServer(SDRMessage.MODULATION, comboBox.getSelectedItem());
			}
		});
		comboBox.addItem(SDRRadio.MODULATION.FM);
		comboBox.addItem(SDRRadio.MODULATION.NFM);
		comboBox.addItem(SDRRadio.MODULATION.AM);
		comboBox.addItem(SDRRadio.MODULATION.LSB);
		comboBox.addItem(SDRRadio.MODULATION.USB);
		comboBox.addItem(SDRRadio.MODULATION.CW);
		comboBox.setBounds(12, 731, 117, 24);
		frame.getContentPane().add(comboBox);
		
		btnStartLocalhost = new JButton("Start localhost");
		btnStartLocalhost.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (running)
						sendMessageToServer(SDRMessage.STOP);
					else
						server.startFromIP("127.0.0.1", 1234, (Integer) cbSR.getSelectedItem());
				}
				catch (Exception ee) {
					onException(ee);
				}
			}
		});
		btnStartLocalhost.setBounds(141, 638, 117, 25);
		frame.getContentPane().add(btnStartLocalhost);
		
		final JButton btnEnableSnr = new JButton("Enable SNR");
		btnEnableSnr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label is flipped at once from the current state. snrreporting itself changes
				// only when the server answers with SQUELCH.
				btnEnableSnr.setText(snrreporting ? "Enable SNR" : "Disable SNR");
				// Sends 1 when reporting is off and 0 when it is on, asking the server for the
				// opposite state.
				sendMessageToServer(SDRMessage.SQUELCH, snrreporting ? 0 : 1);
			}
		});
		btnEnableSnr.setBounds(276, 638, 117, 25);
		frame.getContentPane().add(btnEnableSnr);
		
		lblSnr = new JLabel("SNR");
		lblSnr.setBounds(400, 643, 70, 15);
		frame.getContentPane().add(lblSnr);
		
		txtSquelch = new JTextField();
		txtSquelch.setBounds(330, 673, 68, 19);
		frame.getContentPane().add(txtSquelch);
		txtSquelch.setColumns(10);
		
		JButton btnSetSquelch = new JButton("set sqlch");
		btnSetSquelch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The typed number is multiplied by 1000 and truncated to an int: "2.5" sends
					// 2500 and "0.0004" sends 0. Empty or non-numeric text throws
					// NumberFormatException, which is shown through onException.
					sendMessageToServer(SDRMessage.SNR_SQUELCH_LEVEL, (int)(Float.parseFloat(txtSquelch.getText()) * 1000));
				}
				catch (Exception e1) {
					onException(e1);
				}
			}
		});
		btnSetSquelch.setBounds(410, 670, 98, 25);
		frame.getContentPane().add(btnSetSquelch);
		
		lblSquelchLevel = new JLabel("SQUELCH LEVEL");
		lblSquelchLevel.setBounds(330, 703, 114, 15);
		frame.getContentPane().add(lblSquelchLevel);
		
		btnStartAudioRec = new JButton("REC Audio");
		btnStartAudioRec.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The second value is the recorder id (1 audio, 2 baseband) and the first is on
				// (1) or off (0). These match the val2/val1 pair checked in
				// RECORDING_STATE.
				if (isAudioRecorded)
					sendMessageToServer(SDRMessage.RECORDING_STATE, 0L, 1L);
				else {
					sendMessageToServer(SDRMessage.RECORDING_STATE, 1L, 1L);
					
				}
			}
		});
		btnStartAudioRec.setBounds(213, 731, 105, 25);
		frame.getContentPane().add(btnStartAudioRec);
		
		btnStartBasebandRec = new JButton("REC Baseb");
		btnStartBasebandRec.setBounds(330, 729, 117, 25);
		btnStartBasebandRec.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same on/off pattern as the audio recorder, using recorder id 2.
				if (isBasebandRecorded)
					sendMessageToServer(SDRMessage.RECORDING_STATE, 0L, 2L);
				else {
					sendMessageToServer(SDRMessage.RECORDING_STATE, 1L, 2L);
					
				}
			}
		});
		frame.getContentPane().add(btnStartBasebandRec);
		
		// Only shows the licence state the server reports; the program does not set it.
		chckbxProVersion = new JCheckBox("pro version");
		// Disabled so the user cannot toggle it; only PRO_VERSION replies change its state.
		chckbxProVersion.setEnabled(false);
		chckbxProVersion.setBounds(455, 755, 117, 23);
		frame.getContentPane().add(chckbxProVersion);
		
		final JCheckBox chckbxRdsConst = new JCheckBox("enable RDS const");
		chckbxRdsConst.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends RDS_CONSTELLATION_FPS when ticked and 0 when unticked.
				sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS, chckbxRdsConst.isSelected() ? RDS_CONSTELLATION_FPS : 0);
			}
		});
		chckbxRdsConst.setBounds(455, 728, 174, 23);
		// setSelected does not fire action listeners, so the value matching this ticked state is
		// sent at the end of initialize instead.
		chckbxRdsConst.setSelected(true);
		frame.getContentPane().add(chckbxRdsConst);
		
		txtCentrFreq = new JTextField();
		txtCentrFreq.setColumns(10);
		txtCentrFreq.setBounds(515, 641, 114, 19);
		frame.getContentPane().add(txtCentrFreq);
		
		JButton btnSetCentrFreq = new JButton("set freq");
		btnSetCentrFreq.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The text must parse as a long; other text is shown through onException. The
					// field is rewritten from every CENTR_FREQ, so it shows the server's value, not
					// the typed one.
					sendMessageToServer(SDRMessage.CENTR_FREQ, Long.parseLong(txtCentrFreq.getText()));
				}
				catch (Exception e1) {
					onException(e1);
				}
			}
		});
		btnSetCentrFreq.setBounds(525, 670, 104, 25);
		frame.getContentPane().add(btnSetCentrFreq);
		
		lblProgramService = new JLabel("\"        \"");
		lblProgramService.setFont(new Font("Monospaced", Font.BOLD, 20));
		lblProgramService.setBounds(12, 790, 129, 34);
		frame.getContentPane().add(lblProgramService);
		
		lblRadioText = new JLabel("\"                                                \"");
		lblRadioText.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblRadioText.setBounds(151, 790, 726, 34);
		frame.getContentPane().add(lblRadioText);
		
		lblPix = new JLabel("PI ------");
		lblPix.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPix.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblPix.setBounds(12, 757, 105, 34);
		frame.getContentPane().add(lblPix);
		
		JSlider sliderVolume = new JSlider();
		sliderVolume.setValue(100);
		// The value 100 is set while the default maximum is still 100, and the maximum then rises
		// to 400. The listener is attached afterwards, so no AUDIO_BOOST is sent at startup.
		sliderVolume.setMaximum(400);
		sliderVolume.setOrientation(SwingConstants.VERTICAL);
		sliderVolume.setBounds(958, 638, 38, 140);
		sliderVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider slider = (JSlider) e.getSource();
				int val = slider.getValue();
				// A value of 0 is never sent, so after dragging to 0 the last boost that went out
				// is a positive one.
				if (val > 0)
					sendMessageToServer(SDRMessage.AUDIO_BOOST, val);
			}
		});
		frame.getContentPane().add(sliderVolume);
		
		lblRdsErrsPerc = new JLabel("RDS err: 100%");
		lblRdsErrsPerc.setHorizontalAlignment(SwingConstants.LEFT);
		lblRdsErrsPerc.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblRdsErrsPerc.setBounds(1096, 792, 147, 34);
		frame.getContentPane().add(lblRdsErrsPerc);
		
		ConstelationDisplay panel = new ConstelationDisplay(server);
		panel.setBounds(1086, 638, 153, 153);
		frame.getContentPane().add(panel);
		
		final JSlider sliderGain = new JSlider();
		// The listener is attached only after the value and maximum are set, so no gain is sent at
		// startup.
		sliderGain.setValue(100);
		sliderGain.setOrientation(SwingConstants.VERTICAL);
		// GAIN_PERCENTAGE: 0..100 %
		sliderGain.setMaximum(100);
		sliderGain.setBounds(1008, 638, 38, 109);
		sliderGain.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Runs on every value change, including intermediate values while the slider is
				// being dragged.
				sendMessageToServer(SDRMessage.GAIN_PERCENTAGE, sliderGain.getValue());
			}
		});
		frame.getContentPane().add(sliderGain);
		
		final JCheckBox chckbxAgc = new JCheckBox("AGC");
		chckbxAgc.setBounds(1004, 755, 70, 23);
		chckbxAgc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking AGC sends GAIN_MANUAL 0 and disables the slider. Unticking sends
				// GAIN_MANUAL 1, enables the slider and then resends its current value, so manual
				// gain resumes at the level shown.
				sendMessageToServer(SDRMessage.GAIN_MANUAL, chckbxAgc.isSelected() ? 0 : 1);
				sliderGain.setEnabled(!chckbxAgc.isSelected());
				if (!chckbxAgc.isSelected())
					sendMessageToServer(SDRMessage.GAIN_PERCENTAGE, sliderGain.getValue());
			}
		});
		frame.getContentPane().add(chckbxAgc);
		
		lblCt = new JLabel("CT: unknown");
		lblCt.setHorizontalAlignment(SwingConstants.LEFT);
		lblCt.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblCt.setBounds(637, 670, 330, 34);
		frame.getContentPane().add(lblCt);
		
		txtAf = new JTextArea();
		// Takes the label background colour so the read-only area looks like a label.
		txtAf.setBackground(UIManager.getColor("Label.background"));
		txtAf.setRows(5);
		txtAf.setWrapStyleWord(true);
		txtAf.setLineWrap(true);
		// Read-only; only printAf writes its text.
		txtAf.setEditable(false);
		txtAf.setBounds(631, 704, 336, 109);
		frame.getContentPane().add(txtAf);
		
		lblPty = new JLabel("PTY: null");
		lblPty.setHorizontalAlignment(SwingConstants.LEFT);
		lblPty.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblPty.setBounds(151, 757, 147, 34);
		frame.getContentPane().add(lblPty);
		
		lblCountry = new JLabel("Ctry: null");
		lblCountry.setHorizontalAlignment(SwingConstants.LEFT);
		lblCountry.setFont(new Font("Monospaced", Font.BOLD, 15));
		lblCountry.setBounds(310, 755, 147, 34);
		frame.getContentPane().add(lblCountry);
		
		// renderPty reads this only while no country is known. Toggling it changes nothing until
		// the next RDS event that renders PTY.
		chckbxRbds = new JCheckBox("Force RBDS if no ctry");
		chckbxRbds.setBounds(455, 699, 174, 23);
		frame.getContentPane().add(chckbxRbds);
		
		final JComboBox<SDRRadio.FFT_SIZE> cbFFT = new JComboBox<SDRRadio.FFT_SIZE>();
		// Lists every FFT_SIZE value; index 1 selects the second one as the default.
		cbFFT.setModel(new DefaultComboBoxModel<SDRRadio.FFT_SIZE>(SDRRadio.FFT_SIZE.values()));
		// The default is selected before the listener is attached, so choosing it here sends no
		// FFT_SIZE; only later user changes reach the server.
		cbFFT.setSelectedIndex(1);
		cbFFT.setBounds(637, 638, 129, 24);
		cbFFT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				  SDRRadio.FFT_SIZE selected = (SDRRadio.FFT_SIZE) cbFFT.getSelectedItem();
				  sendMessageToServer(SDRMessage.FFT_SIZE, selected);
			}
		});
		frame.getContentPane().add(cbFFT);
		
		cbSR = new JComboBox<Integer>();
		// The localhost start uses only this box. Index 1 makes 1024000 the default.
		cbSR.setModel(new DefaultComboBoxModel<Integer>(new Integer[]{256000, 1024000, 2048000}));
		cbSR.setSelectedIndex(1);
		cbSR.setBounds(778, 638, 129, 24);
		frame.getContentPane().add(cbSR);
		
		// Sends the rate that matches the ticked constellation checkbox, since setSelected did not
		// send it.
		sendMessageToServer(SDRMessage.RDS_CONSTELLATION_FPS, RDS_CONSTELLATION_FPS);
	}
	
	/**
	 * Shows a modal error dialog titled with the exception's simple class name, then prints the
	 * stack trace. When the message is null or blank, the text "A <name> occured." is shown
	 * instead. Listeners and EXCEPTION replies both use this method.
	 */
	public void onException(Exception t) {
		String msg = t.getMessage();
		String exceptionname = t.getClass().getSimpleName();
		JOptionPane.showMessageDialog (frame, msg == null || msg.trim().isEmpty() ? 
				("A " + exceptionname + " occured.") : msg, exceptionname, JOptionPane.ERROR_MESSAGE);
		t.printStackTrace();
	}
	
	/**
	 * The thresholds are strict: 1500000 gives "1.50M", 1000000 gives "1000.00K", 999 gives "999",
	 * and -125000 gives "-125.00K". The decimal separator follows the default locale.
	 */
	private static final String getVerboseFreq(double freq) {
		double absval = Math.abs(freq);
		return absval > 1E6 ? String.format("%.2fM", freq/1E6) : (absval > 1000 ? String.format("%.2fK", freq/1000) : String.format("%.0f", freq));
	}
	
	/**
	 * Sent when the constellation checkbox is ticked and once at startup; 0 is sent when the box
	 * is unticked.
	 */
	private static final int RDS_CONSTELLATION_FPS = 10;
	
	/**
	 * A known country's isRbds flag decides which PTY variant to show. Only while the country is
	 * null does the user's RBDS checkbox decide.
	 */
	private final void renderPty(RdsData rdsData) {
		if (rdsData.getCountry() == null) 
			lblPty.setText("PTY: " + rdsData.getPTY(chckbxRbds.isSelected()));
		else 
			lblPty.setText("PTY: " + rdsData.getPTY(rdsData.getCountry().isRbds()));
	}
	
	/**
	 * Chooses the labels to refresh from the event id. The caller already holds the lock on
	 * rdsData. Ids with no matching case are ignored.
	 */
	private void handleRDSChange(int rdsParamChangedId, RdsData rdsData) {
		switch(rdsParamChangedId) {
		case RdsData.RDS_EVENT_RESET: // everything changed
			lblProgramService.setText("-------");
			lblRadioText.setText("--------------------");
			lblRdsErrsPerc.setText("RDS err: Unkn");
			lblCt.setText("CT: Unknown");
			// A known PI is printed in hex, so a PI of 4660 shows "PI 0x1234".
			if (rdsData.getPI() == RdsData.PI_UNKNOWN) 
				lblPix.setText("PI ------");
			else
				lblPix.setText(String.format("PI 0x%x", rdsData.getPI()));
			if (rdsData.getCountry() == null) 
				lblCountry.setText("Ctry: null");
			else {
				lblCountry.setText("Ctry: " + rdsData.getCountry().getDisplayName());
				renderPty(rdsData);
			}
			// After a reset the AF list and PTY are refreshed from the data. PS, RT, error rate
			// and clock keep their placeholders until their own change events arrive.
			printAf(rdsData);
			renderPty(rdsData);
			break;
		case RdsData.RDS_EVENT_STATUS_CHANGED: // sync state
			// Only the colour changes: black while in sync and red otherwise. The text of each
			// label is kept.
			if (rdsData.isInSync()) {
				lblPix.setForeground(Color.black);
				lblProgramService.setForeground(Color.black);
				lblRadioText.setForeground(Color.black);
				lblRdsErrsPerc.setForeground(Color.black);
				lblCt.setForeground(Color.black);
				lblPty.setForeground(Color.black);
				lblCountry.setForeground(Color.black);
			}
			else {
				lblPix.setForeground(Color.red);
				lblProgramService.setForeground(Color.red);
				lblRadioText.setForeground(Color.red);
				lblRdsErrsPerc.setForeground(Color.red);
				lblCt.setForeground(Color.red);
				lblPty.setForeground(Color.red);
				lblCountry.setForeground(Color.red);
			}
			break;
		case RdsData.RDS_EVENT_ERRS_PER_SEC: // quality
			// The doubled percent sign prints a literal "%", so a quality of 7 shows "RDS err:
			// 7%".
			lblRdsErrsPerc.setText(String
					.format("RDS err: %d%%", rdsData.getQuality()));
			break;
		case RdsData.RDS_EVENT_PS_CHANGED: // program service
			lblProgramService.setText(String.format("\"%s\"", rdsData.getPS()));
			break;
		case RdsData.RDS_EVENT_RT_CHANGED: // radio text
			lblRadioText.setText(String.format("\"%s\"", rdsData.getRT()));
			break;
		case RdsData.RDS_EVENT_CT_CHANGED: // clock time
			// Short date and full time, formatted in the time zone carried by the CT value rather
			// than the local one.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
			df.setTimeZone(rdsData.getCT().getTimeZone());
			lblCt.setText(df.format(rdsData.getCT().getTime()));
			break;
		case RdsData.RDS_EVENT_AF_CHANGED: // alternative frequencies
			printAf(rdsData);
			break;
		case RdsData.RDS_EVENT_PTY_CHANGED: // program type
			renderPty(rdsData);
			break;
		case RdsData.RDS_EVENT_COUNTRY_CHANGED: // country
			// Handled the same way as the country part of a reset.
			if (rdsData.getCountry() == null) 
				lblCountry.setText("Ctry: null");
			else {
				lblCountry.setText("Ctry: " + rdsData.getCountry().getDisplayName());
				renderPty(rdsData);
			}
			break;
		}
	}

	/**
	 * Builds one block per transmitter, each ending with a "-------" line. The root transmitter is
	 * labelled "Type A" and any other is labelled "Type B" with its own frequency. For example, a
	 * root entry with one FM frequency of 98500000 gives "Type A:  98.50M, " and then the
	 * separator. The lock on rdsData can be taken again here because Java monitors are reentrant.
	 * It is released before the text area is updated.
	 */
	private void printAf(RdsData rdsData) {
		StringBuilder sb = new StringBuilder();
		synchronized (rdsData) {
			Collection<RdsAf.Transmitter> transmitters = rdsData.getAf().getTransmitters();
			for (RdsAf.Transmitter t : transmitters) {
				if (t.getFreqHz() != RdsAf.RDS_AF_ROOT_TRANSMITTER.intValue())
					sb.append("Type B " + getVerboseFreq(t.getFreqHz()) + ": ");
				else sb.append("Type A: ");
				List<RdsAf.Frequency> frequencies = t.getFrequencies();
				for (RdsAf.Frequency f : frequencies) {
					String type_short = null;
					switch (f.getType()) {
						case FM: type_short = ""; break;
						case LF: type_short = "LF "; break;
						case MF: type_short = "MF "; break;
						case REGIONAL_VARIANT_FM: type_short = "Reg "; break;
					}
					sb.append(type_short + " " + getVerboseFreq(f.getFreqHz()) + ", ");
					
				}
				sb.append("\n-------\n");
			}
		}
		txtAf.setText(sb.toString());
	}
	
	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		switch (msg) {
		case STOPPED:
			running = false;
			btnStart.setText("Stopped");
			btnStartLocalhost.setText("Stopped");
			break;
		case EXCEPTION:
			if (obj instanceof Exception)
				onException((Exception) obj);
			else
				onException(new Exception("Expected object exception type!"));
			break;
		case PLAYING:
			// Only val1 == 1 counts as playing; any other value restores the start labels. A
			// STOPPED reply shows "Stopped" instead.
			running = val1 == 1L;
			if (running) {
				btnStart.setText("Stop");
				btnStartLocalhost.setText("Stop");
			}
			else {
				btnStart.setText("Start");
				btnStartLocalhost.setText("Start localhost");
			}
			break;
		case BASEBAND_LP_WIDTH:
			// For example, 128000 shows "Bb 128.00K".
			lbl_slider1.setText(String.format("Bb %s", getVerboseFreq(val1)));
			break;
		case SAMPLERATE:
			samplerate = val1;
			break;
		case FFT_ENABLED:
			System.out.println("FFT is " + (val1 == 1L ? "enabled" : "disabled"));
			break;
		case MODULATION:
			System.out.println("Modulation is " + obj);
			break;
		case SNR_LEVEL:
			// The level arrives as a fraction: 12345 over 1000 shows "12.345 dB". Float division
			// by a val2 of 0 yields Infinity or NaN rather than throwing.
			lblSnr.setText(String.format("%.3f dB", val1 / (float) val2));
			break;
		case SNR_SQUELCH_LEVEL:
			lblSquelchLevel.setText(String.format("%.3f dB", val1 / (float) val2));
			break;
		case SQUELCH:
			snrreporting = val1 == 1L;
			System.out.println("SNR reporting is " + (snrreporting ? "enabled" : "disabled"));
			break;
		case RECORDING_STATE:
			System.out.println("Recorder id " + val2 + " file " + obj + " is " + (val1 == 1L ? "recording" : "not recording"));
			// Only recorder ids 1 and 2 update a button; any other id is only printed.
			if (val2 == 1L) {
				isAudioRecorded = val1 == 1L;
				btnStartAudioRec.setText(val1 == 1L ? "Stop Audio" : "REC Audio");
			}
				
			if (val2 == 2L) {
				isBasebandRecorded = val1 == 1L;
				btnStartBasebandRec.setText(val1 == 1L ? "Stop Baseb" : "REC Baseb");
			}
			break;
		case RECORDING_STOPPED:
			System.out.println("Recorder id " + val1 + " file " + obj + " saved");
			break;
		case RECORDING_TIME:
			// obj must be a Long; it is divided by 1000 for display, so 2048000 prints 2048.0.
			System.out.println("Recorder id " + val2 + " recorded " + val1 + " s " + ((Long) obj).longValue() / 1000.0f + " KB" );
			break;
		case PRO_VERSION:
			chckbxProVersion.setSelected(val1 == 1L);
			break;
		case CENTR_FREQ:
			// Overwrites whatever the user typed with the server's value.
			txtCentrFreq.setText(String.valueOf(val1));
			break;
		case FFT_SIZE:
			System.out.println("FFT size " + obj);
			break;
		case FFT_SECONDS_REMAIN:
			System.out.println("FFT " + val1 + " s remaining");
			break;
		case RDS_EVENT:
			RdsData rdsData = (RdsData) obj;
			// handleRDSChange reads several RdsData values while holding this object's monitor.
			synchronized (rdsData) {
				handleRDSChange((int) val1, rdsData);
			}
			break;
		default:
			// Reached only for a message missing from the cases above; it is shown as an error
			// dialog.
			onException(new Exception("Unexpected message " + msg + " received in GUI!"));
		}
	}
}
