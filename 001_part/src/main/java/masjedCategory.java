/**
 * Masjed classes; AddMasjed stores the chosen constant's name as text.
 */
enum masjedCategory 
{
    FIRST_CLASS,
    SECOND_CLASS
};
