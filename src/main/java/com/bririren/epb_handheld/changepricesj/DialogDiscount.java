/*
 * Shows a dialog of ten buttons, one to nine plus back, that only forwards clicks. Each button
 * calls its matching listener if one has been set and otherwise does nothing. The caller builds
 * the dialog, sets the listeners it needs through the setters, and shows it. onCreate runs when
 * the dialog is first shown: it inflates the layout, looks up the buttons and attaches the click
 * handlers. Each handler reads its listener field at click time, so a setter may be called before
 * or after showing, and the latest listener wins.
 */
package com.bririren.epb_handheld.changepricesj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bririren.epb_handheld.R;

//dialog 点击折扣

public class DialogDiscount extends Dialog {
    /**
     * All listener fields start as null; a null listener makes its button do nothing instead of
     * throwing.
     */
    private OneOnclickListener oneOnclickListener;

    /**
     * Replaces any earlier listener; passing null turns the button's action off again.
     */
    public void setOneOnclickListener(OneOnclickListener oneOnclickListener) {
        this.oneOnclickListener = oneOnclickListener;
    }

    public void setTwoOnclickListener(TwoOnclickListener twoOnclickListener) {
        this.twoOnclickListener = twoOnclickListener;
    }

    public void setThreeOnclickListener(ThreeOnclickListener threeOnclickListener) {
        this.threeOnclickListener = threeOnclickListener;
    }

    public void setFourOnclickListener(FourOnclickListener fourOnclickListener) {
        this.fourOnclickListener = fourOnclickListener;
    }

    public void setFiveOnclickListener(FiveOnclickListener fiveOnclickListener) {
        this.fiveOnclickListener = fiveOnclickListener;
    }

    public void setSixOnclickListener(SixOnclickListener sixOnclickListener) {
        this.sixOnclickListener = sixOnclickListener;
    }

    public void setSevenOnclickListener(SevenOnclickListener sevenOnclickListener) {
        this.sevenOnclickListener = sevenOnclickListener;
    }

    public void setEightOnclickListener(EightOnclickListener eightOnclickListener) {
        this.eightOnclickListener = eightOnclickListener;
    }

    public void setNineOnclickListener(NineOnclickListener nineOnclickListener) {
        this.nineOnclickListener = nineOnclickListener;
    }

    public void setBackOnclickListener(BackOnclickListener backOnclickListener) {
        this.backOnclickListener = backOnclickListener;
    }

    /**
     * These follow the same pattern as oneOnclickListener, one field for each of the other nine
     * buttons.
     */
    private TwoOnclickListener twoOnclickListener;
    private ThreeOnclickListener threeOnclickListener;
    private FourOnclickListener fourOnclickListener;
    private FiveOnclickListener fiveOnclickListener;
    private SixOnclickListener sixOnclickListener;
    private SevenOnclickListener sevenOnclickListener;
    private EightOnclickListener eightOnclickListener;
    private NineOnclickListener nineOnclickListener;
    private BackOnclickListener backOnclickListener;

    /**
     * These are assigned in onCreate and stay null until the dialog has been created, so no code
     * should use them before the dialog is shown.
     */
    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;
    private Button btnFour;
    private Button btnFive;
    private Button btnSix;
    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;
    private Button btnBack;

    public DialogDiscount(Context context) {
        // Passes the support library's AppCompat dialog theme to the base Dialog as its style.
        super(context, android.support.v7.appcompat.R.style.Theme_AppCompat_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain all ten button ids looked up below; if one is missing,
        // findViewById returns null and attaching its click handler throws.
        setContentView(R.layout.changepricesj_dialog_discount);

        //按空白区域不可取消
        this.setCanceledOnTouchOutside(false);

        /*得到控件对象*/
        btnOne = (Button) findViewById(R.id.btnOne);
        btnTwo = (Button) findViewById(R.id.btnTwo);
        btnThree = (Button) findViewById(R.id.btnThree);
        btnFour = (Button) findViewById(R.id.btnFour);
        btnFive = (Button) findViewById(R.id.btnFive);
        btnSix = (Button) findViewById(R.id.btnSix);
        btnSeven = (Button) findViewById(R.id.btnSeven);
        btnEight = (Button) findViewById(R.id.btnEight);
        btnNine = (Button) findViewById(R.id.btnNine);
        btnBack = (Button) findViewById(R.id.btnBack);

        /*设置监听*/
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check runs on every click, so a listener set after the dialog is shown
                // is still picked up.
                if (oneOnclickListener != null) {
                    oneOnclickListener.onOneClick();
                }
            }
        });
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoOnclickListener != null) {
                    twoOnclickListener.onTwoClick();
                }
            }
        });
        btnThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threeOnclickListener != null) {
                    threeOnclickListener.onThreeClick();
                }
            }
        });
        btnFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fourOnclickListener != null) {
                    fourOnclickListener.onFourClick();
                }
            }
        });
        btnFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fiveOnclickListener != null) {
                    fiveOnclickListener.onFiveClick();
                }
            }
        });
        btnSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sixOnclickListener != null) {
                    sixOnclickListener.onSixClick();
                }
            }
        });
        btnSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sevenOnclickListener != null) {
                    sevenOnclickListener.onSevenClick();
                }
            }
        });
        btnEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eightOnclickListener != null) {
                    eightOnclickListener.onEightClick();
                }
            }
        });
        btnNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nineOnclickListener != null) {
                    nineOnclickListener.onNineClick();
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No handler dismisses the dialog, so closing it is left to the listeners.
                if (backOnclickListener != null) {
                    backOnclickListener.onBackClick();
                }
            }
        });


    }

    /**
     * Each button has its own single-method interface, so a caller implements only the ones it
     * needs.
     */
    public interface OneOnclickListener {
        public void onOneClick();
    }

    public interface TwoOnclickListener {
        public void onTwoClick();
    }

    public interface ThreeOnclickListener {
        public void onThreeClick();
    }

    public interface FourOnclickListener {
        public void onFourClick();
    }

    public interface FiveOnclickListener {
        public void onFiveClick();
    }

    public interface SixOnclickListener {
        public void onSixClick();
    }

    public interface SevenOnclickListener {
        public void onSevenClick();
    }

    public interface EightOnclickListener {
        public void onEightClick();
    }

    public interface NineOnclickListener {
        public void onNineClick();
    }

    /**
     * This fires for btnBack only; the system back key is a separate path, and the dialog is left
     * cancelable.
     */
    public interface BackOnclickListener {
        public void onBackClick();
    }
}
