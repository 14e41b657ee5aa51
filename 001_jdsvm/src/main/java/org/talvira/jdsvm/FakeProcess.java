package org.talvira.jdsvm;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class FakeProcess extends JFrame {
    public FakeProcess() {
	super();
	this.add(new JLabel("fake"));
    }

    public static void main(String[] args) {
	FakeProcess f = new FakeProcess();
	// go() is empty, so the frame is built but never shown.
	f.go();
    }

    public void go() {
    }
}
