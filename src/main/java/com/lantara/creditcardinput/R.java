package com.lantara.creditcardinput;

@SuppressWarnings("WeakerAccess, unused")
public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int dr_credit_card_input_view_card_cvv_hint = 2131820771;

        public static int dr_credit_card_input_view_card_expiration_hint = 2131820772;

        public static int dr_credit_card_input_view_card_number_hint = 2131820773;

        public static int dr_credit_card_input_view_card_postal_hint = 2131820774;
    }

    public static final class integer {
        private integer() { }

        public static int card_slide_time = 2131361797;
    }

    public static final class layout {
        private layout() { }

        public static int dr_credit_card_input_view = 2131492945;
    }

    public static final class id {
        private id() { }

        public static int dr_credit_card_input_view_zip_toggle = 2131296416;

        public static int dr_credit_card_input_view_card_details_container = 2131296411;

        public static int dr_credit_card_input_view_card_cvv = 2131296410;

        public static int dr_credit_card_input_view_card_zip = 2131296415;

        public static int dr_credit_card_input_view_card_expiration = 2131296412;

        public static int dr_credit_card_input_view_card_last_four = 2131296413;

        public static int dr_credit_card_input_view_card_number = 2131296414;

        public static int dr_credit_card_input_view_card_brand = 2131296409;

        public static int dr_credit_card_input_view_animator = 2131296408;
    }

    public static final class dimen {
        private dimen() { }

        public static int dr_padding_small = 2131165329;

        public static int dr_margin_small = 2131165328;
    }

    public static final class drawable {
        private drawable() { }

        public static int dr_selector_edit_text = 2131231151;

        public static int dr_edit_text_normal = 2131231150;

        public static int dr_edit_text_focused = 2131231149;

        public static int dr_edit_text_disabled = 2131231148;

        public static int ic_cvc_default = 2131231192;

        public static int ic_cvc_amex = 2131231191;

        public static int ic_keyboard_black_24dp = 2131231211;

        public static int ic_dialpad_black_24dp = 2131231194;

        public static int ic_creditcard_visa = 2131231189;

        public static int ic_creditcard_unknown = 2131231188;

        public static int ic_creditcard_mastercard = 2131231187;

        public static int ic_creditcard_jcb = 2131231186;

        public static int ic_creditcard_discover = 2131231185;

        public static int ic_creditcard_diners = 2131231184;

        public static int ic_creditcard_amex = 2131231183;
    }

    public static final class color {
        private color() { }

        public static int selector_error_text = 2131100193;

        public static int red_500 = 2131100183;

        public static int green_500 = 2131099754;
    }

    public static final class attr {
        private attr() { }

        public static int showZip = 2130969008;

        public static int showNumber = 2130969004;

        public static int showCVV = 2130969001;
    }

    public static final class styleable {
        private styleable() { }

        public static int[] CreditCardInputView = {
                2130969001, 2130969004, 2130969008};

        public static int CreditCardInputView_showCVV = 0;

        public static int CreditCardInputView_showNumber = 1;

        public static int CreditCardInputView_showZip = 2;
    }

    public static final class anim {
        private anim() { }

        public static int card_editor_number_out = 2130771983;

        public static int card_editor_number_in = 2130771982;

        public static int card_editor_details_out = 2130771981;

        public static int card_editor_details_in = 2130771980;
    }
}
