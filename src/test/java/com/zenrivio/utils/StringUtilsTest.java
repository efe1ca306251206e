package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The password rule that sign-up checks before it sends anything. */
public class StringUtilsTest {

    @Test
    public void passwordNeedsEightToThirtyTwoCharactersALetterAndADigit() {
        assertEquals(PasswordErrorTypes.CORRECT_RULE, StringUtils.checkPasswordRule("abcdefg1"));
        assertEquals(PasswordErrorTypes.CORRECT_RULE, StringUtils.checkPasswordRule("ABCDEFG1"));
        assertEquals(PasswordErrorTypes.ERR_RULE_LENGTH, StringUtils.checkPasswordRule("abc1"));
        assertEquals(PasswordErrorTypes.ERR_RULE_LENGTH,
                StringUtils.checkPasswordRule("abcdefgh1abcdefgh1abcdefgh1abcdef"));
        assertEquals(PasswordErrorTypes.ERR_NO_SMALL_LETTER, StringUtils.checkPasswordRule("12345678"));
        assertEquals(PasswordErrorTypes.ERR_NO_DIGIT, StringUtils.checkPasswordRule("abcdefgh"));
        assertEquals(PasswordErrorTypes.ERR_NO_PASSWORD, StringUtils.checkPasswordRule(null));
        assertEquals(0, StringUtils.checkPasswordRule("abcdefg1").getType());
    }
}
