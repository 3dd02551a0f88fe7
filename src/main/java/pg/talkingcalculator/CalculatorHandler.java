/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package pg.talkingcalculator;

public class CalculatorHandler
{
}
